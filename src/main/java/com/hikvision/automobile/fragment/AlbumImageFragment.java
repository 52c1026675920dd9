/*
 * Lists the image files on the connected device in a pull-to-refresh grid, requesting them with
 * message 1290 in pages of 20 starting at mIndexFile. Replies and device notifications arrive in
 * receiverMessage. List pages are appended to mFileList on the UI thread, while notifications
 * delete or add single files, clear the list when the SD card is removed or has an error, or mark
 * it for reloading when a card is inserted. Loading starts from initRemoteMedia, called by
 * setUserVisibleHint or by the parent AlbumFragment, and only runs while the list is not yet
 * loaded and the page is visible. In edit mode, deletions and new photos are queued in
 * mTmpFileToDelete and mTmpFileToAdd instead of changing the list.
 */
package com.hikvision.automobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.StringUtil;
import com.tonicartos.widget.stickygridheaders.PullToRefreshLayout;
import com.tonicartos.widget.stickygridheaders.RefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片
 */
public class AlbumImageFragment extends BaseAlbumFileFragment implements AmbaListener{

    /**
     * Used both as the analytics page name and as the key this listener is registered under in
     * AmbaUtil.
     */
    private final String TAG = AlbumImageFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HikLog.debugLog("fragment", "AlbumImageFragment onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_album_file);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause time this page for analytics.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        HikLog.debugLog("fragment", "AlbumImageFragment setUserVisibleHint "+isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // initRemoteMedia checks mIsVisible before it loads anything.
        mIsVisible = isVisibleToUser;
        // Only when the Wi-Fi flag is set and the parent album is visible: the parent's edit
        // button is shown according to mIsEditable, and the first load starts if none has finished
        // yet.
        if (mIsWifiConnected && isVisibleToUser){
            if (getParentFragment() != null && getParentFragment().getUserVisibleHint()){
                ((AlbumFragment)getParentFragment()).showEditText(mIsEditable);
                if (!mFilesHasLoaded){
                    initRemoteMedia();
                }
            }
        }
    }

    @Override
    protected void addSubscribeList() {
        // Message IDs registered under TAG, so matching replies reach receiverMessage. IDs 1290
        // and 7 are the ones its switch handles.
        List<Integer> list = new ArrayList<Integer>();
        list.add(1290);
        list.add(-10);
        list.add(7);

        AmbaUtil.getInstance().registerAmbaListener(TAG, list, this);
    }

    @Override
    public void findView(View view) {
        super.findView(view);
        ((TextView)rlLoading.findViewById(R.id.loading_txt))
                .setText(getText(R.string.loading_album_image_list));

        // A refresh resets the offset and the list before requesting, because list replies are
        // appended.
        layoutFile = (PullToRefreshLayout) view.findViewById(R.id.file_refresh_layout);
        layoutFile.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                HikLog.debugLog("PullToRefreshLayout", "Image onRefresh");
                mIndexFile = 0;
                mFileList.clear();
                AmbaUtil.getInstance().sendRequest(1290, String.valueOf(mIndexFile), null);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                HikLog.debugLog("PullToRefreshLayout", "Image onLoadMore");
                // Each pull-up moves the offset forward by one page of 20. A failed request moves
                // it back in receiverMessage.
                mIndexFile += 20;
                AmbaUtil.getInstance().sendRequest(1290, String.valueOf(mIndexFile), null);
            }
        });
    }

    @Override
    public void initView(View view) {
        super.initView(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void receiverMessage(int msgID, String str) {
        // Empty messages are ignored.
        if (StringUtil.isEmpty(str)){
            return;
        }
        // A failed send shows the error layout and sets mAmbaError.
        if (str.equals("amba_send_failed")){
            HikLog.debugLog(TAG, "amba_send_failed");
            sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0);
            mAmbaError = true;
            // The page asked for was not listed, so the next pull-up asks for it again.
            if (msgID == 1290 && mIndexFile > 0){
                mIndexFile -= 20;
            }
            return;
        }
        // A non-zero rval is a device error. The error layout is shown, the page offset is stepped
        // back as for a send failure, and a toast gives the reason mapped from rval.
        final int rval = AnalysicResult.getRval(str);
        if(rval != 0){
            sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0);
            mAmbaError = true;
            if (AnalysicResult.getMsgId(str) == 1290 && mIndexFile > 0){
                mIndexFile -= 20;
            }
            // The Thread object is only used as a Runnable. Its run executes on the UI thread and
            // no new thread is started.
            getActivity().runOnUiThread(new Thread(){
                @Override
                public void run() {
                    int position = mErrorInfo.getErrorPosition(rval);
                    showToastFailure(getActivity(), mErrorInfo.getErrorReason(position));
                }
            });
            return;
        }
        // A successful reply clears the error flag set by earlier failures.
        mAmbaError = false;
        switch (AnalysicResult.getMsgId(str)){
            case 1290:
                //请求图片列表信息
                DeviceFileModel image = AmbaUtil.getInstance().getDeviceFileList(str,
                        AmbaUtil.getInstance().getImgType());
                //判断是否有更多文件
                mHasMoreFile = image.getTotal() > mIndexFile + 20;
                // With a total of 45: at offset 20, 45 > 40, so pull-up stays on; at offset 40, 45
                // > 60 is false, so it is turned off.
                gvFile.setCanPullUp(mHasMoreFile);
                final List<GridItemModel> imageList = image.getFileList();
                // Results are appended. A refresh must therefore clear mFileList and reset
                // mIndexFile before requesting, as onRefresh does. The list is changed on the UI
                // thread, which the grid draws from.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFileList.addAll(imageList);
                        // Once set, later calls to initRemoteMedia do not reload until SD_insert
                        // clears the flag.
                        mFilesHasLoaded = true;
                        showImageFiles();
                    }
                });
                break;
            case 7:
                // Message 7 carries notifications. The type selects the action, and the parameter
                // is a file path for deletions and new photos.
                NotificationJson notif = AmbaUtil.getNotificationJSON(str);
                if ("file_del".equalsIgnoreCase(notif.getType())
                        ||"auto_file_delete".equalsIgnoreCase(notif.getType())){
                    HikLog.debugLog(TAG, "file_del:"+notif.getParam());
                    //判断是否是图片文件，如果不是图片文件不处理
                    if (!AmbaUtil.isImageFile(notif.getParam())){
                        return;
                    }
                    // While editing, the deleted path is only recorded and the list is left as it
                    // is.
                    if (mIsEditMode){
                        mTmpFileToDelete.add(notif.getParam());
                    }else {
                        // Removes the first entry whose path matches, ignoring case. Breaking
                        // right after remove keeps the for-each loop from continuing over a
                        // changed list, which would throw ConcurrentModificationException.
                        for (GridItemModel model : mFileList){
                            if (model.getPath().equalsIgnoreCase(notif.getParam())){
                                mFileList.remove(model);
                                break;
                            }
                        }
                        // The layout follows what is left: normal if any file remains, empty
                        // otherwise.
                        if (mFileList.size() > 0){
                            sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
                        }else {
                            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                        }
                    }
                }else if ("photo_taken".equalsIgnoreCase(notif.getType())){
                    HikLog.debugLog(TAG, "photo_taken:"+notif.getParam());
                    // A photo already in the list is not added twice.
                    boolean isExist = false;
                    for (GridItemModel model : mFileList){
                        if (model.getPath().equalsIgnoreCase(notif.getParam())){
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist){
                        return;
                    }
                    GridItemModel item = getImageItem(notif.getParam());
                    if (mIsEditMode){
                        mTmpFileToAdd.add(item);
                    }else{
                        // The new item is inserted at the front, and sortList then sets its final
                        // position.
                        mFileList.add(0, item);
                        sortList(mFileList);
                        sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
                    }
                }else if ("SD_rm".equalsIgnoreCase(notif.getType())){
                    // Removing the card or an SD error shows the empty layout and drops all listed
                    // files.
                    sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                    mFileList.clear();
                }else if ("SD_err".equalsIgnoreCase(notif.getType())){
                    sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                    mFileList.clear();
                }else if ("SD_insert".equalsIgnoreCase(notif.getType())){
                    // Marks the list unloaded so the next initRemoteMedia reloads. If this page
                    // and its parent are both visible, message 100 is sent at once.
                    mFilesHasLoaded = false;
                    if (getParentFragment() != null
                            && getParentFragment().getUserVisibleHint()
                            && getUserVisibleHint()){
                        sendMessage(100, 0, 0);
                    }
                }else if ("format_success".equalsIgnoreCase(notif.getType())){
                    // A successful format leaves edit mode through exitEditModeAfterFormat.
                    exitEditModeAfterFormat();
                }else if ("format_error".equalsIgnoreCase(notif.getType())){
                }
            break;
        }
    }

    public void showImageFiles() {
        // An empty list shows the empty layout; otherwise the list is sorted before the normal
        // layout is shown.
        if (mFileList.size() == 0){
            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
        }else{
            sortList(mFileList);
            sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
        }
    }

    @Override
    public void initRemoteMedia() {
        // Runs only for the first load of a visible page. The list and offset are reset so paging
        // starts again at 0.
        if (!mFilesHasLoaded && mIsVisible){
            mFileList.clear();
            mIndexFile = 0;
            // If the phone's device Wi-Fi is unavailable or not connected, or the flag is already
            // false, the not-connected layout is shown and the flag is cleared.
            if (!NetworkUtil.isDeviceWifiAvailable(getActivity())
                    || !NetworkUtil.isDeviceWifiConnected(getActivity())
                    || !mIsWifiConnected) {
                showLayout(LAYOUT_NOT_CONNECTED);
                if (mIsWifiConnected){
                    mIsWifiConnected = false;
                }
            }else {
                //判断设备是否连接着当前的wifi
                if (!AmbaUtil.getInstance().isClientEnable()){
                    // Wi-Fi is up but the AmbaUtil client is not enabled, so the error layout is
                    // shown and no request is sent.
                    showLayout(LAYOUT_ERROR);
                }else{
                    showLayout(LAYOUT_LOADING);
                    // The loading layout appears first, and the request for page 0 is posted 300
                    // ms later on the looper of the thread that called this method.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AmbaUtil.getInstance().sendRequest(1290,
                                    String.valueOf(mIndexFile), null);
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Builds a grid item for a single new photo path: file type 2, the image remote type, a
     * thumbnail path derived from the path, and a time parsed from the file name with its
     * extension.
     */
    private GridItemModel getImageItem(String path){
        GridItemModel item = new GridItemModel();
        item.setRemoteType(AmbaUtil.getInstance().getImgType());
        item.setPath(path);
        item.setFileType(2);
        item.setThumbPath(FileUtil.getThumbPath(item.getPath()));
        item.setTime(AmbaUtil.getFileTime(FileUtil.getFileNameWithType(path)));
        return item;
    }
}

/*
 * Lists the device's normal recorded files in a paged grid, fetched through AmbaUtil message 1288
 * in pages of 20 and kept current by device notifications under message 7. initRemoteMedia or a
 * pull gesture sends a request with the offset in mIndexFile, and the reply reaches
 * receiverMessage, which appends the page to mFileList on the UI thread and redraws through
 * showNormalFiles. mFilesHasLoaded stops repeat loading when the page becomes visible again, and
 * it is cleared on SD insertion so the next load starts over. While mIsEditMode is set, file add
 * and delete notifications are queued in mTmpFileToAdd and mTmpFileToDelete instead of changing
 * mFileList.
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

public class AlbumNormalFragment extends BaseAlbumFileFragment implements AmbaListener {

    /**
     * Used as the listener key in addSubscribeList and as the analytics page name in onResume and
     * onPause.
     */
    private final String TAG = AlbumNormalFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HikLog.debugLog("fragment", "AlbumNormalFragment onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_album_file);
    }

    //For UMSDK
    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(TAG);
    }
    //For UMSDK
    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        HikLog.debugLog("fragment", "AlbumNormalFragment setUserVisibleHint " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // Recorded before the check below, because initRemoteMedia reads mIsVisible and loads
        // nothing while it is false.
        mIsVisible = isVisibleToUser;
        // Acts only when Wi-Fi is flagged as connected and both this page and its parent fragment
        // are visible. It then refreshes the parent's edit button and loads the list only if it is
        // not loaded yet.
        if (mIsWifiConnected && isVisibleToUser && getParentFragment() != null && getParentFragment()
                .getUserVisibleHint()) {
            //选择时候更新底部操作按钮
            ((AlbumFragment) getParentFragment()).showEditText(mIsEditable);
            if (!mFilesHasLoaded) {
                initRemoteMedia();
            }
        }
    }

    @Override
    protected void addSubscribeList() {
        List<Integer> messageList = new ArrayList<>();
        messageList.add(1288);
        messageList.add(-10);
        messageList.add(7);
        // Subscribes under TAG to message ids 1288, -10 and 7, so replies to those ids arrive in
        // receiverMessage.
        AmbaUtil.getInstance().registerAmbaListener(TAG, messageList, this);
    }

    @Override
    public void findView(View rootView) {
        super.findView(rootView);
        ((TextView) rlLoading.findViewById(R.id.loading_txt))
                .setText(getText(R.string.loading_album_video_list));
        layoutFile = (PullToRefreshLayout) rootView.findViewById(R.id.file_refresh_layout);
        layoutFile.setOnRefreshListener(new RefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                HikLog.debugLog("PullToRefreshLayout", "Normal onRefresh");
                // A refresh drops the current list and asks again from offset 0. The reply is
                // appended to the now empty list.
                mIndexFile = 0;
                mFileList.clear();
                AmbaUtil.getInstance()
                        .sendRequest(1288, String.valueOf(mIndexFile), null);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                HikLog.debugLog("PullToRefreshLayout", "Normal onLoadMore");
                // the device returns files in pages of 20
                mIndexFile += 20;
                AmbaUtil.getInstance()
                        .sendRequest(1288, String.valueOf(mIndexFile), null);

            }
        });
    }

    @Override
    public void initView(View rootView) {
        super.initView(rootView);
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
    public void receiverMessage(int msgID, String msg) {
        final int result;
        // Empty messages are ignored, so every branch below has text to parse.
        if (StringUtil.isEmpty(msg)) {
            return;
        }
        if (msg.equals("amba_send_failed")) {
            HikLog.debugLog(TAG, "amba_send_failed");
            sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0);
            mAmbaError = true;
            // The page asked for was not listed, so the next pull-up asks for it again.
            if (msgID == 1288 && mIndexFile > 0) {
                mIndexFile -= 20;
            }
        } else {
            result = AnalysicResult.getRval(msg);
            if (result != 0) {
                sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0);
                mAmbaError = true;
                if (AnalysicResult.getMsgId(msg) == 1288 && mIndexFile > 0) {
                    mIndexFile -= 20;
                }
                // The failure toast must be shown on the UI thread. The result code is mapped to a
                // position, and that position is used to look up the reason text.
                getActivity().runOnUiThread(new Thread() {

                    @Override
                    public void run() {
                        int position = mErrorInfo.getErrorPosition(result);
                        showToastFailure(getActivity(), mErrorInfo.getErrorReason(position));
                    }

                });
            } else {
                mAmbaError = false;
                switch (AnalysicResult.getMsgId(msg)) {
                    case 1288:
                        // Replies that arrive while this page or its parent is hidden are dropped.
                        // Only the pull indicators are finished, so they stop spinning.
                        if (getUserVisibleHint() && getParentFragment().getUserVisibleHint()) {
                            DeviceFileModel deviceFileForNormal = AmbaUtil.getInstance()
                                    .getDeviceFileList(msg, AmbaUtil.getInstance().getNormalType());
                            // More pages exist when the total is above the end of the current
                            // page. For example, total 45 at offset 20 gives 45 > 40, so pull-up
                            // stays on. At offset 40 it gives 45 > 60, which is false.
                            mHasMoreFile = deviceFileForNormal.getTotal() > mIndexFile + 20;
                            gvFile.setCanPullUp(mHasMoreFile);

                            final List<GridItemModel> fileListForNormal = deviceFileForNormal.getFileList();
                            //文件列表对象用于加载用; changed on the UI thread, which the grid draws from
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // mFilesHasLoaded is set only after the page has really been
                                    // added. This lets later visibility changes skip reloading.
                                    mFileList.addAll(fileListForNormal);
                                    mFilesHasLoaded = true;
                                    showNormalFiles();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layoutFile.refreshFinish(0);
                                    layoutFile.loadmoreFinish(0);
                                }
                            });

                        }
                        break;
                    case 7:
                        NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
                        // Both delete kinds are handled alike, and only for paths that
                        // AmbaUtil.isHistoryFile accepts.
                        if ("file_del".equalsIgnoreCase(notificationJson.getType()) || "auto_file_delete"
                                .equalsIgnoreCase(notificationJson.getType())) {
                            HikLog.debugLog(TAG, "file_del:" + notificationJson.getParam());
                            if (AmbaUtil.isHistoryFile(notificationJson.getParam())) {
                                if (mIsEditMode) {
                                    mTmpFileToDelete.add(notificationJson.getParam());
                                } else {
                                    // Only the first matching path is removed. The break is
                                    // required, because going on with the for-each loop after
                                    // remove would throw ConcurrentModificationException.
                                    for (GridItemModel gridItemModel : mFileList) {
                                        if (gridItemModel.getPath()
                                                .equalsIgnoreCase(notificationJson.getParam())) {
                                            mFileList.remove(gridItemModel);
                                            break;
                                        }
                                    }
                                    // After a removal, the layout is switched to empty if no file
                                    // is left.
                                    if (mFileList.size() > 0) {
                                        sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
                                    } else {
                                        sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                                    }
                                }
                            }
                        } else if ("file_new".equalsIgnoreCase(notificationJson.getType())) {
                            HikLog.debugLog(TAG, "file_new:" + notificationJson.getParam());
                            if (AmbaUtil.isHistoryFile(notificationJson.getParam())) {
                                // skip files that are already listed
                                for (GridItemModel temp : mFileList) {
                                    if (temp.getPath()
                                            .equalsIgnoreCase(notificationJson.getParam())) {
                                        // The return ends receiverMessage, which is all right
                                        // because nothing follows the switch.
                                        return;
                                    }
                                }
                                GridItemModel tempItem = getNormalItem(notificationJson.getParam());
                                if (mIsEditMode) {
                                    mTmpFileToAdd.add(tempItem);
                                } else {
                                    // Inserted at the front and then re-sorted, so the final
                                    // position depends on sortList, not on the insert index.
                                    mFileList.add(0, tempItem);
                                    sortList(mFileList);
                                    sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
                                }
                            }
                        } else if ("SD_rm".equalsIgnoreCase(notificationJson.getType())) {
                            // A removed card and a card error are treated alike. The list is
                            // emptied and the empty layout is shown.
                            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                            mFileList.clear();
                        } else if ("SD_err".equalsIgnoreCase(notificationJson.getType())) {
                            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                            mFileList.clear();
                        } else if ("SD_insert".equalsIgnoreCase(notificationJson.getType())) {
                            // Cleared so the next initRemoteMedia reloads from scratch. Message
                            // 100 is posted only while both this page and its parent are visible.
                            mFilesHasLoaded = false;
                            if (getParentFragment() != null && getParentFragment().getUserVisibleHint()
                                    && getUserVisibleHint()) {
                                sendMessage(100, 0, 0);
                            }
                        } else if ("format_success".equalsIgnoreCase(notificationJson.getType())) {
                            exitEditModeAfterFormat();
                        } else if ("format_error".equalsIgnoreCase(notificationJson.getType())) {

                        }
                        break;
                    default:
                        break;
                }
            }
        }


    }

    /**
     * Sorts only when the list is not empty. An empty list gets the empty layout instead.
     */
    public void showNormalFiles() {

        if (mFileList.size() == 0) {
            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
        } else {
            sortList(mFileList);
            sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
        }
    }

    @Override
    public void initRemoteMedia() {
        // Loads only when nothing has been loaded yet and the page is visible. Otherwise the call
        // does nothing, which makes repeated calls from setUserVisibleHint harmless.
        if (!mFilesHasLoaded && mIsVisible) {
            mFileList.clear();
            mIndexFile = 0;
            // Both the system Wi-Fi checks and this fragment's mIsWifiConnected flag must pass. If
            // any one fails, the not-connected layout is shown.
            if (NetworkUtil.isDeviceWifiAvailable(getActivity()) && NetworkUtil
                    .isDeviceWifiConnected(getActivity()) && mIsWifiConnected) {
                if (!AmbaUtil.getInstance().isClientEnable()) {

                    showLayout(LAYOUT_ERROR);
                } else {
                    showLayout(LAYOUT_LOADING);
                    // The first page is requested 300 ms later through a Handler on the calling
                    // thread's looper. mIndexFile is read when the Runnable runs, not when it is
                    // posted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AmbaUtil.getInstance()
                                    .sendRequest(1288, String.valueOf(mIndexFile), null);
                        }
                    }, 300L);
                }
            } else {
                //wifi is disconnected.
                showLayout(LAYOUT_NOT_CONNECTED);


                // Clearing the flag makes later setUserVisibleHint calls skip loading while the
                // flag stays false.
                if (mIsWifiConnected) {
                    mIsWifiConnected = false;
                }
            }
        }

    }

    /**
     * Builds a grid item for a newly reported file. The thumbnail path is derived from the file
     * path, and the time is parsed from the file name including its extension.
     */
    private GridItemModel getNormalItem(String path) {
        GridItemModel gridItemModel = new GridItemModel();
        gridItemModel.setRemoteType(AmbaUtil.getInstance().getNormalType());
        gridItemModel.setPath(path);
        gridItemModel.setFileType(3);
        gridItemModel.setThumbPath(FileUtil.getThumbPath(gridItemModel.getPath()));
        gridItemModel.setTime(AmbaUtil.getFileTime(FileUtil.getFileNameWithType(path)));
        return gridItemModel;
    }

}

/*
 * Lists the event files stored on the connected device in a pull-to-refresh grid and keeps that
 * list in step with device notifications. Pages are requested by sending 1289 with a start offset
 * that moves in steps of 20. Every reply and notification arrives through receiverMessage, which
 * appends pages, adds or removes single files, and clears the list when the card is removed or
 * fails. mFileList, mIndexFile and mFilesHasLoaded are shared by the refresh listener,
 * initRemoteMedia and receiverMessage. Loading starts only once Wi-Fi is flagged connected and
 * both this fragment and its parent are visible.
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

public class AlbumEventFragment extends BaseAlbumFileFragment implements AmbaListener {
    /**
     * TAG names both the listener registration and the analytics page.
     */
    private final String TAG = AlbumEventFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HikLog.debugLog("fragment", "AlbumEventFragment onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_album_file);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page timing started here is ended in onPause under the same TAG.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        HikLog.debugLog("fragment", "AlbumEventFragment setUserVisibleHint " + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // initRemoteMedia reads mIsVisible, so the flag is set before any load below can start.
        mIsVisible = isVisibleToUser;

        // The first load waits until Wi-Fi is flagged connected and the parent is visible too.
        // Once mFilesHasLoaded is set, becoming visible again only passes the edit state to the
        // parent.
        if (mIsWifiConnected && isVisibleToUser) {
            if (getParentFragment() != null && getParentFragment().getUserVisibleHint()) {
                ((AlbumFragment) getParentFragment()).showEditText(mIsEditable);

                if (!mFilesHasLoaded) {
                    initRemoteMedia();
                }
            }
        }
    }

    @Override
    protected void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<>();
        // Registers under TAG for messages 1289, -10 and 7, which then reach receiverMessage.
        subscribeList.add(1289);
        subscribeList.add(-10);
        subscribeList.add(7);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    @Override
    public void findView(View rootView) {
        super.findView(rootView);
        ((TextView) rlLoading.findViewById(R.id.loading_txt)).setText(getText(R.string.loading_album_video_list));

        layoutFile = (PullToRefreshLayout) rootView.findViewById(R.id.file_refresh_layout);
        layoutFile.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                HikLog.debugLog("PullToRefreshLayout", "Event onRefresh");
                // A refresh starts again from offset 0 and empties the list before the first page
                // returns.
                mIndexFile = 0;
                mFileList.clear();
                AmbaUtil.getInstance().sendRequest(1289, String.valueOf(mIndexFile), null);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                HikLog.debugLog("PullToRefreshLayout", "Event onLoadMore");
                // Each pull-up asks for the next 20 files, giving offsets 0, 20, 40 and so on.
                mIndexFile = mIndexFile + 20;
                AmbaUtil.getInstance().sendRequest(1289, String.valueOf(mIndexFile), null);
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
        if (!StringUtil.isEmpty(msg)) {
            // A send failure carries no parsed reply, so msgID is used as given to tell whether a
            // page request failed.
            if (msg.equals("amba_send_failed")) {
                HikLog.debugLog(TAG, "amba_send_failed");
                sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0);
                mAmbaError = true;
                // The page asked for was not listed, so the next pull-up asks for it again.
                if (msgID == 1289 && mIndexFile > 0) {
                    mIndexFile -= 20;
                }
                return;
            } else {
                // A non-zero rval counts as a device error: the error layout is shown, a failed
                // page request rolls mIndexFile back by 20, and the reason mapped from the code
                // appears as a toast on the UI thread.
                final int result = AnalysicResult.getRval(msg);
                if (result != 0) {
                    sendMessage(MSG_LAYOUT, LAYOUT_ERROR, 0);
                    mAmbaError = true;
                    if (AnalysicResult.getMsgId(msg) == 1289 && mIndexFile > 0) {
                        mIndexFile -= 20;
                    }
                    getActivity().runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            int error_position = mErrorInfo.getErrorPosition(result);
                            String reason = mErrorInfo.getErrorReason(error_position);
                            showToastFailure(getActivity(), reason);
                        }
                    });
                    return;
                } else {
                    // A good reply clears the error flag left by any earlier failure.
                    mAmbaError = false;
                }
                int event = AnalysicResult.getMsgId(msg);
                switch (event) {
                    case 1289:
                        DeviceFileModel model = AmbaUtil.getInstance().getDeviceFileList(msg, AmbaUtil.getInstance().getEventType());
                        // More pages remain while the total exceeds the end of the page just asked
                        // for. With a total of 45 at offset 20, 45 > 40 keeps pull-up on; at
                        // offset 40, 45 > 60 is false and turns it off.
                        mHasMoreFile = model.getTotal() > (mIndexFile + 20);
                        gvFile.setCanPullUp(mHasMoreFile);
                        final List<GridItemModel> list = model.getFileList();
                        // Each page is appended. A refresh clears the list before the first page
                        // comes back. The list is changed on the UI thread, which the grid draws
                        // from.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFileList.addAll(list);

                                mFilesHasLoaded = true;
                                showEventFiles();
                            }
                        });
                        break;
                    case 7:
                        NotificationJson notif = AmbaUtil.getNotificationJSON(msg);
                        // The notification type picks the branch, and each type is compared
                        // ignoring case.
                        if ("file_new".equalsIgnoreCase(notif.getType())) {  // new file
                            HikLog.debugLog(TAG, "file_new:" + notif.getParam());
                            // Only event files are handled. A path already in the list, compared
                            // ignoring case, is skipped, so a repeated notice adds no duplicate.
                            if (AmbaUtil.isEventFile(notif.getParam())) {
                                for (GridItemModel item : mFileList) {
                                    if (item.getPath().equalsIgnoreCase(notif.getParam())) {
                                        return;
                                    }
                                }
                                GridItemModel newItem = getEventItem(notif.getParam());
                                // In edit mode, new and deleted files are held in mTmpFileToAdd
                                // and mTmpFileToDelete instead of changing the list being edited.
                                if (mIsEditMode) {
                                    mTmpFileToAdd.add(newItem);
                                } else {
                                    // The new item goes in at the front and the list is then
                                    // re-sorted, so its final place comes from sortList.
                                    mFileList.add(0, newItem);
                                    sortList(mFileList);
                                    sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
                                }
                            }
                        } else if ("file_del".equalsIgnoreCase(notif.getType())
                                || "auto_file_delete".equalsIgnoreCase(notif.getType())) {  // file del or auto del
                            HikLog.debugLog(TAG, "file_del:" + notif.getParam());
                            if (AmbaUtil.isEventFile(notif.getParam())) {
                                if (mIsEditMode) {
                                    mTmpFileToDelete.add(notif.getParam());
                                } else {
                                    // Only the first matching item is removed. The loop stops
                                    // right after, since going on with a for-each over a list just
                                    // changed would throw ConcurrentModificationException.
                                    for (GridItemModel item : mFileList) {
                                        if (item.getPath().equalsIgnoreCase(notif.getParam())) {
                                            mFileList.remove(item);
                                            break;
                                        }
                                    }
                                    // A list emptied by the removal switches to the empty layout.
                                    if (mFileList.size() > 0) {
                                        sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
                                    } else {
                                        sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                                    }
                                }
                            }
                        } else if ("SD_rm".equalsIgnoreCase(notif.getType())) {  // SDcard remove
                            // Card removal and card error both clear the list and show the empty
                            // layout.
                            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                            mFileList.clear();
                        } else if ("SD_err".equalsIgnoreCase(notif.getType())) {  // SDcard error
                            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
                            mFileList.clear();
                        } else if ("SD_insert".equalsIgnoreCase(notif.getType())) {  // SDCard insert
                            // Clearing mFilesHasLoaded lets initRemoteMedia load again. Message
                            // 100 is posted only while this fragment and its parent are both
                            // visible.
                            mFilesHasLoaded = false;
                            if (getParentFragment() != null && getParentFragment().getUserVisibleHint() &&
                                    getUserVisibleHint()) { // only when visible
                                sendMessage(100, 0, 0);
                            }
                        } else if ("format_success".equalsIgnoreCase(notif.getType())) {
                            exitEditModeAfterFormat();
                        } else if ("format_error".equalsIgnoreCase(notif.getType())) {

                        }
                        break;
                }
            }
        }
    }

    public void showEventFiles() {
        // An empty list shows the empty layout; otherwise the list is sorted with sortList before
        // the normal layout is shown.
        if (mFileList.size() == 0) {
            sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
        } else {
            sortList(mFileList);
            sendMessage(MSG_LAYOUT, LAYOUT_NORMAL, 0);
        }
    }

    @Override
    public void initRemoteMedia() {
        // Returns at once when files are already loaded or the fragment is hidden, so repeated
        // visibility changes start no second load.
        if (mFilesHasLoaded || !mIsVisible) {
            return;
        }

        // Each full load starts from offset 0 with an empty list.
        mFileList.clear();
        mIndexFile = 0;
        // Needs the device Wi-Fi to be available and connected and the fragment's own flag set.
        // Otherwise the not-connected layout shows and the flag is cleared, so setUserVisibleHint
        // starts no load until it is set again.
        if (NetworkUtil.isDeviceWifiAvailable(getActivity()) && NetworkUtil.isDeviceWifiConnected(getActivity())
                && mIsWifiConnected) {
            // With Wi-Fi up but no usable client, the error layout is shown and nothing is
            // requested.
            if (!AmbaUtil.getInstance().isClientEnable()) {
                showLayout(LAYOUT_ERROR);
            } else {
                showLayout(LAYOUT_LOADING);
                // The first page is requested 300 ms later through a Handler on the current
                // thread, which reads mIndexFile only when it runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AmbaUtil.getInstance().sendRequest(1289, String.valueOf(mIndexFile), null);
                    }
                }, 300);
            }
        } else {
            showLayout(LAYOUT_NOT_CONNECTED);
            if (mIsWifiConnected) {
                mIsWifiConnected = false;
            }
        }
    }

    private GridItemModel getEventItem(String path) {
        GridItemModel item = new GridItemModel();
        item.setRemoteType(AmbaUtil.getInstance().getEventType());
        item.setPath(path);
        // Items built from notifications get file type 3 and the current event type. The thumbnail
        // path is derived from the file path, and the time from the file name with its extension.
        item.setFileType(3);
        item.setThumbPath(FileUtil.getThumbPath(item.getPath()));
        item.setTime(AmbaUtil.getFileTime(FileUtil.getFileNameWithType(path)));
        return item;
    }
}

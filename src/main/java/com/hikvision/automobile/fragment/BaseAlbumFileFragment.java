/*
 * Base screen for an album tab that shows remote files in a date-sectioned grid and lets the user
 * select some and download them. The view is built in onCreateView, which registers a broadcast
 * receiver, then calls findView and initView. Connection events, broadcasts and handler messages
 * all go through showLayout, which switches between the loading, error, empty, not-connected and
 * normal layouts. Edit mode is entered with showOptions and left with hideOptions. Changes to the
 * file list buffered in mTmpFileToAdd and mTmpFileToDelete are applied when edit mode ends, and
 * the list is then re-sorted into sections by sortList.
 */
package com.hikvision.automobile.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.adapter.StickyGridAdapter;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.BackHandlerHelper;
import com.hikvision.automobile.listener.FragmentBackHandler;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.YMComparator;
import com.tonicartos.widget.stickygridheaders.PullToRefreshLayout;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.umeng.analytics.MobclickAgent;

import easypermissions.EasyPermissions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 所有的相册文件列表都需要重写此类
 */
public class BaseAlbumFileFragment extends BaseFragment implements View.OnClickListener, FragmentBackHandler {
    private final String TAG = BaseAlbumFileFragment.class.getSimpleName();

    /**
     * Static so that the static MyHandler can switch on it; arg1 of such a message carries one of
     * the LAYOUT_ values below.
     */
    protected static final int MSG_LAYOUT = 1;
    /**
     * Error, empty and not-connected use negative codes, and normal and loading use positive ones;
     * showLayout ignores any other value.
     */
    protected final int LAYOUT_ERROR = -1;
    protected final int LAYOUT_EMPTY = -2;
    protected final int LAYOUT_NOT_CONNECTED = -3;
    protected final int LAYOUT_NORMAL = 1;
    protected final int LAYOUT_LOADING = 2;

    /**
     * Protected and not assigned in this class; showLayout dereferences layoutFile, so it has to
     * be set before the first layout change.
     */
    protected StickyGridHeadersGridView gvFile;
    protected PullToRefreshLayout layoutFile;
    private CheckBox cbSelectAll;
    private RelativeLayout rlBottomOptions;
    private LinearLayout llBottomDownload;
    private LinearLayout llBottomSelectAll;
    private LinearLayout llBottomHint;
    private TextView tvEmpty = null;

    // Help to show YMD header
    private int mSection = 1;
    /**
     * Maps a formatted date key to its section number; it persists across sortList calls, so a
     * date keeps the same section after later re-sorts.
     */
    private Map<String, Integer> mSectionMap = new HashMap<>();
    protected StickyGridAdapter mFileAdapter;
    /**
     * The adapter holds this same list, so changes made here appear after notifyDataSetChanged.
     */
    protected List<GridItemModel> mFileList = new ArrayList<>();
    /**
     * Files arriving while in edit mode are buffered here and merged into mFileList when
     * hideOptions runs.
     */
    protected List<GridItemModel> mTmpFileToAdd = new ArrayList<>();
    /**
     * Paths to drop, buffered like mTmpFileToAdd and matched case-insensitively against item paths
     * in hideOptions.
     */
    protected List<String> mTmpFileToDelete = new ArrayList<>();
    protected ErrorInfo mErrorInfo;
    private MyReceiver mReceiver;
    /**
     * Holds the fragment only weakly; see MyHandler.
     */
    private final Handler mHandler = new MyHandler(this);

    protected boolean mAmbaError = false;
    protected boolean mHasMoreFile = false;
    protected boolean mIsWifiConnected = true;
    protected boolean mFilesHasLoaded = false;
    protected boolean mIsEditMode = false;
    /**
     * True only while showLayout is in the LAYOUT_NORMAL state.
     */
    protected boolean mIsEditable;
    protected boolean mIsVisible = false;

    protected RelativeLayout rlLoading;
    private RelativeLayout rlStatus;
    private RelativeLayout rlEmpty;
    private Button btnStatus;

    protected int mIndexFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, int resId) {
        // addSubscribeList is a hook for subclasses and runs before the receiver is registered and
        // before the view is inflated.
        HikLog.debugLog(TAG, "AlbumEventFragment onCreateView");
        addSubscribeList();
        IntentFilter filter = new IntentFilter();
        filter.addAction("connect_success");
        filter.addAction("download_begin");
        filter.addAction("delete_single");
        filter.addAction("delete_multi");
        filter.addAction("sd_format");
        // Every action listed here is handled in MyReceiver.onReceive.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (mReceiver == null) {
            mReceiver = new MyReceiver();
        }
        // Paired with unregisterReceiver in onDestroy.
        getActivity().registerReceiver(mReceiver, filter);
        View v = inflater.inflate(resId, container, false);
        // findView must run before initView, which uses gvFile and btnStatus.
        findView(v);
        initView(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // tvEmpty is looked up after onCreateView has returned the view;
        // show/hideNotConnectedLayout need it set first.
        tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bottom_select_all: // select-all
                selectAll();
                break;

            case R.id.ll_bottom_download: // download
                // Records an analytics event before the storage permission check.
                MobclickAgent.onEvent(getActivity(), "G_download");
                prepareDownload();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void addSubscribeList() {
    }

    @Override
    public void findView(View rootView) {
        gvFile = (StickyGridHeadersGridView) rootView.findViewById(R.id.file_grid_view);
        // bottom options
        rlBottomOptions = (RelativeLayout) rootView.findViewById(R.id.rl_bottom_options);
        llBottomDownload = (LinearLayout) rootView.findViewById(R.id.ll_bottom_download);
        llBottomDownload.setOnClickListener(this);
        llBottomSelectAll = (LinearLayout) rootView.findViewById(R.id.ll_bottom_select_all);
        llBottomSelectAll.setOnClickListener(this);
        cbSelectAll = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        // download hint
        llBottomHint = (LinearLayout) rootView.findViewById(R.id.ll_bottom_hint);
        llBottomHint.setOnClickListener(this);
        // layouts
        rlLoading = (RelativeLayout) rootView.findViewById(R.id.his_loading_layout);
        rlStatus = (RelativeLayout) rootView.findViewById(R.id.his_status_layout);
        btnStatus = (Button) rlStatus.findViewById(R.id.status_btn);
        rlEmpty = (RelativeLayout) rootView.findViewById(R.id.album_empty_layout);
    }

    @Override
    public void initView(View rootView) {
        // The adapter gets the shared mFileList and the parent cast to AlbumFragment, so this
        // fragment must be hosted inside an AlbumFragment.
        mFileAdapter = new StickyGridAdapter(getContext(), mFileList,
                (AlbumFragment) getParentFragment());
        gvFile.setAdapter(mFileAdapter);
        mErrorInfo = new ErrorInfo(getActivity());
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 尝试重新连接
                if (AmbaUtil.getInstance().isClientEnable() && !mAmbaError) {
                    initRemoteMedia();
                } else {
                    ((MainActivity) getActivity()).showConnectFailedDialog();
                }
            }
        });
    }

    /**
     * 6.0以未授权访问 sdcard
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void prepareDownload() {
        // Downloads start only if both storage permissions are held; otherwise the request goes
        // through the parent fragment with request code 2, so that fragment receives the result.
        String[] permissionArray = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getActivity(), permissionArray)) {
            beginDownload();
        } else {
            EasyPermissions.requestPermissions(
                    getParentFragment(), getString(R.string.permission_write_storage_denied)
                    , 2, permissionArray);
        }
    }


    /**
     * Download file
     */
    protected void beginDownload() {
        // Selection flags are indexed by list position, so they must stay aligned with mFileList.
        // For example, flags {0:true, 1:false, 2:true} collect the paths of items 0 and 2.
        List<String> fileUrls = new ArrayList<>();
        for (int i = 0; i < mFileAdapter.getIsSelected().size(); i++) {
            if (mFileAdapter.getIsSelected().get(i)) {
                String fileUrl = mFileList.get(i).getPath();
                fileUrls.add(fileUrl);
            }
        }
        // With nothing selected, only a warning is shown and edit mode stays open.
        if (fileUrls.size() <= 0) {
            showToastWarning(getActivity(), getResources().getString(R.string.select_at_least_one_file));
        } else {
            boolean toDownload = false;
            for (int i = 0; i < fileUrls.size(); i++) {
                String fileUrl = "http://" + AmbaUtil.getInstance().getServerAddress() + "/SMCAR/DOWNLOAD" + fileUrls.get(i);
                String filePath = "";
                String fileDir = "";
                String publicDir = "";
                String fileNameWithType = FileUtil.getFileNameWithType(fileUrls.get(i));

                // Checks for image, then event, then history; the first match picks the local
                // folder and the public subdirectory.
                if (AmbaUtil.isImageFile(fileUrl)) {
                    filePath = Config.IMG_DOWNLOAD_PATH + fileNameWithType;
                    fileDir = Config.IMG_DOWNLOAD_PATH;
                    publicDir = Config.IMG_DOWNLOAD_SUBPATH;
                } else if (AmbaUtil.isEventFile(fileUrl)) {
                    filePath = Config.EVENT_DOWNLOAD_PATH + fileNameWithType;
                    fileDir = Config.EVENT_DOWNLOAD_PATH;
                    publicDir = Config.EVENT_DOWNLOAD_SUBPATH;
                } else if (AmbaUtil.isHistoryFile(fileUrl)) {
                    filePath = Config.NORMAL_DOWNLOAD_PATH + fileNameWithType;
                    fileDir = Config.NORMAL_DOWNLOAD_PATH;
                    publicDir = Config.NORMAL_DOWNLOAD_SUBPATH;
                }

                if (!FileUtil.fileExists(filePath)) {
                    toDownload = true;
                    // 开始下载
                    long id = startDownload(fileUrl, fileDir, publicDir);
                    // The thumbnail is queued beside the main file, into the same directories;
                    // both request ids are only logged.
                    long id2 = startDownload(FileUtil.getThumbPath(fileUrl), fileDir, publicDir);
                    HikLog.debugLog(TAG, "id = " + id + " id2 = " + id2);
                }
            }
            if (!toDownload) {
                showToastWarning(getActivity(), getString(R.string.toast_already_downloaded));
            } else {
                // Leaving edit mode also applies any buffered additions and deletions before the
                // selection is reset.
                hideOptions();
                showDownloadHint();
                mFileAdapter.initIsSelected();
                // 延时刷新列表; skipped once the fragment has left its activity
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mFileAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, 1000);
            }
        }
    }

    /**
     * Show hint in bottom when begin download
     */
    private void showDownloadHint() {
        HikLog.debugLog(TAG, "showDownloadHint");
        // The guard stops a second download within the visible period from stacking another
        // animation and another delayed hide.
        if (llBottomHint.getVisibility() != View.VISIBLE) {
            llBottomHint.setVisibility(View.VISIBLE);
            llBottomHint.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.footer_appear));
            // Auto-hides the hint after 2000 ms, unless the fragment has been detached by then.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            hideDownloadHint();
                        }
                    });
                }
            }, 2000);
            ((MainActivity) getActivity()).showRedDotOnMe();
        }
    }

    /**
     * Hide hint in bottom
     */
    private void hideDownloadHint() {
        HikLog.debugLog(TAG, "hideDownloadHint");
        if (llBottomHint.getVisibility() != View.GONE) {
            llBottomHint.setVisibility(View.GONE);
            llBottomHint.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.footer_disappear));
        }
    }

    /**
     * Select all
     */
    private void selectAll() {
        // The checkbox is flipped first; the flags are then set from the current selection, not
        // from the checkbox.
        cbSelectAll.setChecked(!cbSelectAll.isChecked());
        // Example: flags {true, false, true} are not all set, so every flag becomes true; if all
        // three were true, all would be cleared.
        boolean hasSelectedAll = true;
        for (int i = 0; i < mFileList.size(); i++) {
            if (!mFileAdapter.getIsSelected().get(i)) {
                hasSelectedAll = false;
                break;
            }
        }
        if (hasSelectedAll) { // get reverse
            for (int i = 0; i < mFileList.size(); i++) {
                mFileAdapter.getIsSelected().put(i, false);
            }
        } else {
            for (int i = 0; i < mFileList.size(); i++) {
                mFileAdapter.getIsSelected().put(i, true);
            }
        }
        mFileAdapter.notifyDataSetChanged();
    }

    /**
     * Update select-all status when check one file
     */
    public void updateSelectAllStatus() {
        // Called after one item's check changes. With an empty mFileList the loop never runs, so
        // the box ends up checked.
        boolean hasSelectedAll = true;
        for (int i = 0; i < mFileList.size(); i++) {
            if (!mFileAdapter.getIsSelected().get(i)) {
                hasSelectedAll = false;
                break;
            }
        }
        cbSelectAll.setChecked(hasSelectedAll);
    }

    /**
     * wifi已连接，对Wifi连接的状态做出处理
     */
    @Override
    public void onWifiConnected() {
        HikLog.debugLog(TAG, "onWifiConnected");
        // Only records the flag; reloading is left to the connect_success broadcast or to a
        // subclass.
        mIsWifiConnected = true;
    }

    @Override
    public void onWifiDisconnected() {
        HikLog.debugLog(TAG, "onWifiDisconnected");
        // The layout change happens before the flag is cleared.
        showLayout(LAYOUT_NOT_CONNECTED); // simply show not connected layout
        mIsWifiConnected = false;
    }

    // wifi disabled
    @Override
    public void onWifiDisabled() {
        HikLog.debugLog(TAG, "onWifiDisabled");
        // Unlike onWifiDisconnected, this leaves mIsWifiConnected unchanged.
        showLayout(LAYOUT_NOT_CONNECTED); // simply show not connected layout
    }

    // device disconnected
    @Override
    public void onDeviceDisconnected() {
        HikLog.debugLog(TAG, "onDeviceDisconnected");
        showLayout(LAYOUT_NOT_CONNECTED);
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
        // Removes the receiver registered in onCreateView; getActivity must still be non-null at
        // this point.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Lets code off the UI path request a layout change; showLayout then runs in
     * MyHandler.handleMessage on the handler's looper.
     */
    protected void sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain(mHandler, what, arg1, arg2);
        mHandler.sendMessage(msg);
    }

    /**
     * Sort by time, drop files without time and assign a YMD section to each file
     */
    protected void sortList(List<GridItemModel> list) {
        // The list is sorted first, so section numbers for new dates are given out in comparator
        // order.
        Collections.sort(list, new YMComparator());
        Iterator<GridItemModel> iterator = list.iterator();
        while (iterator.hasNext()) {
            GridItemModel gridItemModel = iterator.next();
            // Items with a zero time are dropped here and never get a section.
            if (gridItemModel.getTime() == 0L) {
                iterator.remove();
                continue;
            }
            // The key is the time formatted with the date_format_en pattern, so files whose times
            // format to the same string share one section header.
            String ym = FileUtil.parseTimeToYMD(gridItemModel.getTime(), getString(R.string.date_format_en));
            if (!mSectionMap.containsKey(ym)) {
                // A new key gets the next number. For example, on the first call two dates become
                // sections 1 and 2, and a third date seen in a later call becomes 3.
                gridItemModel.setSection(mSection);
                mSectionMap.put(ym, mSection);
                mSection++;
            } else {
                gridItemModel.setSection(mSectionMap.get(ym));
            }
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep a destroyed fragment alive;
     * messages arriving after collection are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<Fragment> mfragment;

        MyHandler(Fragment fragment) {
            mfragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast assumes the handler was built with a BaseAlbumFileFragment, as mHandler is.
            BaseAlbumFileFragment fragment = (BaseAlbumFileFragment) mfragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_LAYOUT:
                        fragment.showLayout(msg.arg1);
                        break;

                    // Message 100 asks for a reload, the same as the connect_success broadcast.
                    case 100:
                        fragment.initRemoteMedia();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Broadcast receiver to deal with some message
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HikLog.debugLog(TAG, "MyReceiver:" + action);
            // Actions are compared without regard to case, and each if is tested on its own.
            if ("connect_success".equalsIgnoreCase(action)) {
                initRemoteMedia();
            }

            if ("download_begin".equalsIgnoreCase(action)) {
                String fileName = intent.getExtras().getString("fileName");
                // Status labels are found by the tag "status_" plus the file name, the same scheme
                // startDownload uses; rows not currently laid out give null and are skipped.
                TextView view = (TextView) gvFile.findViewWithTag("status_" + fileName); // 得到视图
                if (view != null) {
                    view.setText(getString(R.string.downloaded));
                }
            }

            if ("delete_single".equalsIgnoreCase(action)) {
                String fileName = intent.getExtras().getString("fileName");
                TextView view = (TextView) gvFile.findViewWithTag("status_" + fileName); // 得到视图
                if (view != null) {
                    view.setText("");
                }
            }

            if ("delete_multi".equalsIgnoreCase(action)) {
                // After a multi-delete only a redraw is done here; the list itself is not changed
                // in this class.
                mFileAdapter.notifyDataSetChanged();
            }

            // SD卡格式化后退出编辑模式
            if ("sd_format".equalsIgnoreCase(action)) {
                // After the card is formatted, all buffered and loaded files are discarded and the
                // empty layout is shown.
                exitEditModeAfterFormat();
            }

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equalsIgnoreCase(action)) {

            }

        }
    }

    /**
     * 编辑状态
     */
    public void showOrHideOptions() {
        // A null check covers calls that come before findView has run.
        if (rlBottomOptions != null) {
            if (rlBottomOptions.getVisibility() == View.VISIBLE) {
                hideOptions();
            } else {
                showOptions();
            }
        }
    }

    public void showOptions() {
        if (rlBottomOptions != null) {
            if (rlBottomOptions.getVisibility() != View.VISIBLE) {
                rlBottomOptions.setVisibility(View.VISIBLE);
                rlBottomOptions.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.footer_appear));
                // The adapter and the local flag are both switched, and pull-to-refresh and
                // load-more are turned off so the list cannot change under a selection.
                mFileAdapter.setIsEditMode(true);
                mIsEditMode = true;
                ((AlbumFragment) getParentFragment()).updateTitleText(getString(R.string.edit_choose), getString(R.string.cancel));
                gvFile.setCanPullUp(false);
                gvFile.setCanPullDown(false);
                // Each new edit session starts with select-all unchecked.
                cbSelectAll.setChecked(false);
                hideDownloadHint();
            }
        }
    }

    public void hideOptions() {
        if (rlBottomOptions != null) {
            ((AlbumFragment) getParentFragment()).updateTitleText(getString(R.string.album), getString(R.string.edit));
            if (rlBottomOptions.getVisibility() != View.GONE) {
                rlBottomOptions.setVisibility(View.GONE);
                rlBottomOptions.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.footer_disappear));
                if (mTmpFileToAdd.size() > 0) {
                    for (GridItemModel item : mTmpFileToAdd) {
                        // Each buffered item is inserted at index 0, which reverses their order;
                        // the sortList call below puts them back into order.
                        mFileList.add(0, item);
                    }
                }
                if (mTmpFileToDelete.size() > 0) {
                    for (String str : mTmpFileToDelete) {
                        for (GridItemModel item : mFileList) {
                            if (item.getPath().equalsIgnoreCase(str)) {
                                mFileList.remove(item);
                                // Stops after the first case-insensitive path match; removing
                                // inside the for-each loop is only allowed because the loop ends
                                // right after.
                                break;
                            }
                        }
                    }
                }
                // Re-sorting also drops zero-time items and gives sections to any new dates.
                if (mTmpFileToAdd.size() > 0 || mTmpFileToDelete.size() > 0) {
                    sortList(mFileList);
                    mTmpFileToAdd.clear();
                    mTmpFileToDelete.clear();
                }
                mFileAdapter.setIsEditMode(false);
                mFileAdapter.initIsSelected();
                mIsEditMode = false;
                // Load-more is enabled only if more files remain on the server; pull-to-refresh is
                // always turned back on.
                gvFile.setCanPullUp(mHasMoreFile);
                gvFile.setCanPullDown(true);
            }
        }
    }

    /**
     * Exit edit mode after format
     */
    protected void exitEditModeAfterFormat() {
        mTmpFileToAdd.clear();
        mTmpFileToDelete.clear();
        // The list is cleared before the empty layout message is sent, so a redraw cannot show
        // stale items.
        mFileList.clear(); // clear data first
        mFilesHasLoaded = false;
        mIsEditMode = false;
        gvFile.setCanPullDown(true);
        gvFile.setCanPullUp(true);
        // Goes through the handler, so the layout change happens after this receiver callback
        // returns.
        sendMessage(MSG_LAYOUT, LAYOUT_EMPTY, 0);
    }

    /**
     * 根据不同类型显示对应的页面
     */
    protected void showLayout(int type) {
        HikLog.debugLog(TAG, "show layout type = " + type);
        // Any pending refresh or load-more animation is finished, and the options bar is hidden,
        // whatever the new state is.
        layoutFile.refreshFinish(0);
        layoutFile.loadmoreFinish(0);
        rlBottomOptions.setVisibility(View.GONE);
        switch (type) {
            case LAYOUT_NOT_CONNECTED: // show not connected layout only
                ((AlbumFragment) getParentFragment()).updateTitleText(getString(R.string.album),
                        getString(R.string.edit));
                ((AlbumFragment) getParentFragment()).showNotConnectedLayout();
                // In this state the parent fragment shows the not-connected view and all of this
                // fragment's layouts are hidden.
                rlLoading.setVisibility(View.GONE);
                layoutFile.setVisibility(View.GONE);
                rlStatus.setVisibility(View.GONE);
                rlEmpty.setVisibility(View.GONE);
                ((AlbumFragment) getParentFragment()).showEditText(false);
                mIsEditable = false;
                // Clearing mFilesHasLoaded means the files count as not loaded when the connection
                // comes back.
                mFilesHasLoaded = false;
                break;

            case LAYOUT_EMPTY:
                ((AlbumFragment) getParentFragment()).hideNotConnectedLayout();
                rlLoading.setVisibility(View.GONE);
                rlStatus.setVisibility(View.GONE);
                rlEmpty.setVisibility(View.VISIBLE);
                layoutFile.setVisibility(View.VISIBLE);
                // The refresh container stays visible while the grid is made invisible, so the
                // status or empty layout shows in its place.
                gvFile.setVisibility(View.INVISIBLE);
                ((AlbumFragment) getParentFragment()).showEditText(false);
                mIsEditable = false;
                break;

            // Shows the status layout with its retry button.
            case LAYOUT_ERROR:
                ((AlbumFragment) getParentFragment()).hideNotConnectedLayout();
                rlLoading.setVisibility(View.GONE);
                rlStatus.setVisibility(View.VISIBLE);
                rlEmpty.setVisibility(View.GONE);
                layoutFile.setVisibility(View.VISIBLE);
                gvFile.setVisibility(View.INVISIBLE);
                ((AlbumFragment) getParentFragment()).showEditText(false);
                mIsEditable = false;
                break;

            case LAYOUT_NORMAL:
                ((AlbumFragment) getParentFragment()).hideNotConnectedLayout();
                rlLoading.setVisibility(View.GONE);
                rlStatus.setVisibility(View.GONE);
                rlEmpty.setVisibility(View.GONE);
                // Selection, video paths and image paths are rebuilt from the current mFileList
                // before the grid is shown; this is the only state that allows editing.
                mFileAdapter.initIsSelected(); // init images statues
                mFileAdapter.initVideoPaths();
                mFileAdapter.initImagePaths();
                mFileAdapter.setIsEditMode(false);
                layoutFile.setVisibility(View.VISIBLE);
                gvFile.setVisibility(View.VISIBLE);
                ((AlbumFragment) getParentFragment()).showEditText(true);
                mIsEditable = true;
                break;

            case LAYOUT_LOADING: // show loading
                ((AlbumFragment) getParentFragment()).hideNotConnectedLayout();
                rlLoading.setVisibility(View.VISIBLE);
                layoutFile.setVisibility(View.GONE);
                rlStatus.setVisibility(View.GONE);
                rlEmpty.setVisibility(View.GONE);
                ((AlbumFragment) getParentFragment()).showEditText(false);
                mIsEditable = false;
                mFilesHasLoaded = false;
                break;

            default:
                break;
        }
    }

    /**
     * filePath is used as the public subdirectory name, fileDir is created if it does not exist,
     * and the saved file name comes from the URL.
     */
    private long startDownload(String fileUrl, String fileDir, String filePath) {
        Uri srcUri = Uri.parse(fileUrl);
        DownloadManager.Request request = new DownloadManager.Request(srcUri);
        File folder = new File(fileDir);
        if (!(folder.exists() && folder.isDirectory())) {
            boolean result = folder.mkdirs();
            HikLog.debugLog(TAG, "mkdirs result is " + result);
        }
        request.setDestinationInExternalPublicDir(filePath, FileUtil.getFileNameWithType(fileUrl));
        request.setDescription("");
        request.setVisibleInDownloadsUi(true);
        // Thumbnail files ending in ".thm" get an explicit MIME type; other files leave the type
        // unset.
        if (fileUrl.endsWith(".thm")) {
            request.setMimeType("image/thm");
        }
        // If the row is on screen, its status label changes to "downloading" right away.
        TextView view = (TextView) gvFile.findViewWithTag("status_" + FileUtil.getFileNameWithType(fileUrl)); // 得到视图
        if (view != null) {
            view.setText(getString(R.string.downloading));
        }
        // Returns the queue id from DownloadManager.enqueue.
        return ((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    // 做出对back按键的响应处理
    @Override
    public boolean onBackPressed() {
        // In edit mode Back only leaves edit mode; otherwise the press is passed to
        // BackHandlerHelper.
        if (mIsEditMode) {
            hideOptions();
            return true;
        } else {
            return BackHandlerHelper.handleBackPress(this);
        }
    }

    public void showNotConnectedLayout() {
        // Needs tvEmpty from onViewCreated; calling this before then throws.
        tvEmpty.setVisibility(View.VISIBLE);
    }

    public void hideNotConnectedLayout() {
        tvEmpty.setVisibility(View.GONE);
    }

    /**
     * 进入相册列表，连接到行车记录仪开始服务
     */
    protected void initRemoteMedia() {

    }
}

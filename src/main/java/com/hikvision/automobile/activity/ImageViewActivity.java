/*
 * Shows a swipeable full-screen gallery of images and lets the user delete the current local
 * image, save a copy of it into the download folder, and share it to WeChat Moments. onCreate
 * reads the tapped path and an optional path list from the intent. The page listener and the
 * delete flow keep filePath, thumbPath, fileName and fileThumbName pointing at the image on
 * screen, so each action works on the current page. Downloading goes through prepareDownload,
 * which may first request storage permission with request code 2, and then through
 * startForegroundDownload, whose callbacks drive a progress dialog and, in share mode, open the
 * share popup. A receiver for the disconnect_shutdown broadcast closes the screen when the image
 * is an online one.
 */
package com.hikvision.automobile.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.ImageViewPagerAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.customview.ImageViewPager;
import com.hikvision.automobile.customview.SharePopupWindow;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PackageUtils;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import easypermissions.EasyPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 图片的查看大图、下载、删除与分享
 */

public class ImageViewActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Log tag used only by the broadcast receiver; the other log calls pass their own literal
     * tags.
     */
    private final String TAG = ImageViewActivity.class.getSimpleName();

    /**
     * Passed from prepareDownload through downloadMode to startForegroundDownload; only
     * DOWNLOAD_MODE_SHARE changes onSuccess, making it open the share popup afterwards.
     */
    private static final int DOWNLOAD_MODE_NORMAL = 0;
    private static final int DOWNLOAD_MODE_SHARE = 1;           // 预览并分享，仅当下载时使用

    /**
     * Chosen once in onCreate from the path of the opened image and never recomputed while paging.
     */
    private static final int STATUS_ONLINE_IMAGE = 1;           // 在线图片无删除按钮
    private static final int STATUS_LOCAL_IMAGE = 2;            // 本地图片有删除按钮

    /**
     * Holds STATUS_ONLINE_IMAGE or STATUS_LOCAL_IMAGE; read by changeViewsByStatus and by the
     * receiver, which finishes the screen only for online images.
     */
    private int status;
    /**
     * Kept in a field because the permission-granted callback arrives later and must resume the
     * download in the same mode.
     */
    private int downloadMode;                                   // 下载模式
    private String filePath;                                    // 下载文件的路径
    private String thumbPath;                                   // 缩略图的路径
    private String fileName;                                    // 文件的名称，带类型后缀
    private String fileThumbName;                               // 缩略图的名称，带类型后缀
    /**
     * Paths backing the pager, in page order; a page position indexes this list directly, so a
     * deletion has to rebuild the adapter from it.
     */
    private ArrayList<String> imagePathArray = new ArrayList<>();

    private ImageViewPager vpImage;
    private ImageButton ibDelete;
    private Button btnBottomDownload;
    private Button btnBottomShare;
    private ImageViewPagerAdapter adapter;
    /**
     * Handle of the main image download, kept so the progress dialog's cancel button can stop it.
     */
    private HttpHandler<File> httpHandler;
    /**
     * Target of the current or last download; it starts as the opened path and is later set to the
     * copy in the download folder, which shareImage reads.
     */
    private String fileDownloadPath;
    private String thumbDownloadPath;
    /**
     * Both are reassigned every time the progress dialog is built, then written from onLoading.
     */
    private TextView tvDownloadValue;
    private ProgressBar pbDownload;
    /**
     * Created in showSharePopup; shareImage dismisses the instance most recently created there.
     */
    private SharePopupWindow sharePopup;

    /**
     * Created at most once per activity instance and kept so onDestroy can unregister the same
     * object.
     */
    private MyReceiver myReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        // mediaPath must be present: it is lower-cased below and it selects the starting page.
        filePath = getIntent().getStringExtra("mediaPath");
        fileDownloadPath = filePath;
        thumbPath = FileUtil.getThumbPath(filePath);
        fileName = FileUtil.getFileNameWithType(filePath);
        fileThumbName = FileUtil.getThumbPath(fileName);
        // Optional list of every page; when it is absent or empty, the gallery falls back to the
        // single opened image.
        imagePathArray = getIntent().getStringArrayListExtra("mediaPaths");

        if (null == imagePathArray || imagePathArray.size() <= 0) {
            imagePathArray = new ArrayList<String>();
            imagePathArray.add(filePath);
        }
        initTitleBar(fileName);
        // 状态的切换
        if (filePath.toLowerCase(Locale.US).startsWith("http://")) {
            status = STATUS_ONLINE_IMAGE;
        } else {
            status = STATUS_LOCAL_IMAGE;
        }
        initViews();
        //注册广播
        IntentFilter filter = new IntentFilter();
        // This is the only action registered, and MyReceiver reacts to nothing else.
        filter.addAction("disconnect_shutdown");
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
        }
        registerReceiver(myReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(myReceiver);
    }

    public void initViews() {
        vpImage = (ImageViewPager) findViewById(R.id.vp_image);
        btnBottomDownload = (Button) findViewById(R.id.btn_bottom_download);
        btnBottomDownload.setOnClickListener(this);
        btnBottomShare = (Button) findViewById(R.id.btn_bottom_share);
        btnBottomShare.setOnClickListener(this);
        ibDelete = (ImageButton) findViewById(R.id.ib_delete);
        ibDelete.setOnClickListener(this);

        adapter = new ImageViewPagerAdapter(imagePathArray);
        vpImage.setAdapter(adapter);
        // Opens on the tapped image's position; the listener is added after this jump, so it does
        // not run onPageSelected for the first page.
        vpImage.setCurrentItem(imagePathArray.indexOf(filePath));
        vpImage.addOnPageChangeListener(this);

        // Sets the delete button's visibility and the download button's state for the first page;
        // onPageSelected repeats this for later pages.
        changeViewsByStatus(status);
    }

    /**
     * 根据图片状态（本地或在线）显示删除按钮 及分享下载（本地）的可用性
     *
     * @param status STATUS_ONLINE_IMAGE 或 STATUS_LOCAL_IMAGE
     */
    private void changeViewsByStatus(int status) {
        // Any other status value leaves the delete button's visibility unchanged.
        switch (status) {
            case STATUS_ONLINE_IMAGE:
                ibDelete.setVisibility(View.INVISIBLE);
                break;
            case STATUS_LOCAL_IMAGE:
                ibDelete.setVisibility(View.VISIBLE);
                break;
        }

        // The download button is disabled whenever a file with the same name is already in the
        // download folder, for example IMG_DOWNLOAD_PATH followed by a.jpg for an image named
        // a.jpg.
        String localImagePath = Config.IMG_DOWNLOAD_PATH + fileName;
        if (FileUtil.fileExists(localImagePath)) {
            btnBottomDownload.setEnabled(false);
        } else {
            btnBottomDownload.setEnabled(true);
        }
    }

    private void showDeleteDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) view.findViewById(R.id.confirm_content)).setText(getString(R.string.delete_file_sure_with_name, fileName));

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });

        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
                // Deletes the image and its thumbnail; the two results are only logged, and the
                // success toast and broadcast follow either way.
                final boolean isFileDeleted = FileUtil.deleteFile(new File(filePath));
                final boolean isThumbDeleted = FileUtil.deleteFile(new File(thumbPath));
                HikLog.debugLog("test", "delete file " + isFileDeleted + " " + isThumbDeleted);
                showToastSuccess(ImageViewActivity.this, getString(R.string.delete_success));

                // 发送广播删除单个文件
                Intent intent = new Intent();
                // Listeners for delete_single get the bare file name with its type suffix, not the
                // full path.
                intent.setAction("delete_single");
                intent.putExtra("fileName", FileUtil.getFileNameWithType(filePath));
                sendBroadcast(intent);
                // The index is taken before removal so the pager can stay near the same position.
                int currentIndex = imagePathArray.indexOf(filePath);
                if (-1 == currentIndex) {
                    showToastFailure(ImageViewActivity.this, getString(R.string.delete_failed));
                    return;
                }
                imagePathArray.remove(filePath);
                // A fresh adapter is built rather than notifying the old one, so the pager drops
                // the removed page.
                adapter = new ImageViewPagerAdapter(imagePathArray);
                vpImage.setAdapter(adapter);
                // Deleting the last remaining image closes the screen.
                if (imagePathArray.size() == 0) {
                    finish();
                } else {
                    // Only deleting the last page steps back. With three images, deleting index 2
                    // leaves size 2, so the index becomes 1. Deleting index 1 keeps index 1, which
                    // now shows the image that was third.
                    if (currentIndex == imagePathArray.size()) {
                        currentIndex--;
                    }
                    vpImage.setCurrentItem(currentIndex);
                    // Refreshes the per-image fields the same way onPageSelected does, so the
                    // title and buttons follow the new current image.
                    filePath = imagePathArray.get(currentIndex);
                    thumbPath = FileUtil.getThumbPath(filePath);
                    fileName = FileUtil.getFileNameWithType(filePath);
                    fileThumbName = FileUtil.getThumbPath(fileName);
                    initTitleBar(fileName);
                    changeViewsByStatus(status);
                }
            }
        });

        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void onClick(View v) {
        // Also receives clicks from the share popup, which is built with this activity as its
        // listener; that is where the btn_wechat_share case comes from.
        switch (v.getId()) {
            case R.id.btn_bottom_download:
                prepareDownload(DOWNLOAD_MODE_NORMAL);
                break;
            case R.id.btn_bottom_share:
                gotoShare();
                break;
            case R.id.ib_delete:
                showDeleteDialog();
                break;
            case R.id.btn_wechat_share:
                // While the phone is on Wi-Fi, the user is first asked to drop that network;
                // otherwise sharing starts at once.
                if (NetworkUtil.isDeviceWifiConnected(this)) {
                    showDisconnectDialog();
                } else {
                    shareImage();
                }
                break;
        }
    }

    private void showDisconnectDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) v.findViewById(R.id.confirm_content)).setText(getString(R.string.share_to_disconnect_device));

        v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current Wi-Fi network is disabled before the share starts.
                WifiManagerHelper.getInstance().disableCurrentNetwork();
                shareImage();
                dismissCustomDialog();
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps every per-image field in step with the visible page, since delete, download and
        // share all read them; status is not updated and stays that of the opened image.
        filePath = imagePathArray.get(position);
        thumbPath = FileUtil.getThumbPath(filePath);
        fileName = FileUtil.getFileNameWithType(filePath);
        fileThumbName = FileUtil.getThumbPath(fileName);
        initTitleBar(fileName);

        changeViewsByStatus(status);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // ------------------------------------------------- 下载相关 ------------------------------------------------- //
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void prepareDownload(int mode) {
        // Stored before any permission request so onPermissionsGranted can resume with the same
        // mode.
        downloadMode = mode;
        final String[] permissionArray = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Request code 2 links this request to the two permission callbacks further down.
        if (EasyPermissions.hasPermissions(this, permissionArray)) {
            startForegroundDownload(mode);
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_write_storage_denied),
                    2,
                    permissionArray);
        }
    }

    private void startForegroundDownload(final int mode) {
        // The dialog is shown first because it creates the progress views that onLoading writes
        // to.
        showDownloadingProgressDialog();
        // The copy is saved under the image's own file name in the download folder, and its
        // thumbnail path is derived from the copy's path.
        fileDownloadPath = Config.IMG_DOWNLOAD_PATH + fileName;
        thumbDownloadPath = FileUtil.getThumbPath(fileDownloadPath);

        HttpUtils httpUtils = new HttpUtils();
        // With xUtils, the two false flags turn off auto-resume and auto-rename, so a partial file
        // is not resumed and the target name is used as given.
        httpHandler = httpUtils.download(filePath, fileDownloadPath,
                false, false, new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // Integer percent of the bytes received; for example, 512 of 2048 bytes
                        // gives 0.25 × 100 = 25.
                        int result = (int) (current / (float) total * 100);
                        HikLog.debugLog("httpUtils", result + "%");
                        tvDownloadValue.setText(result + "%");
                        pbDownload.setProgress(result);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        HikLog.debugLog("httpUtils", "onSuccess = " + responseInfo);
                        // 文件生成后刷新相册，使文件可见
                        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(fileDownloadPath));
                        mediaIntent.setData(uri);
                        sendBroadcast(mediaIntent);
                        // 下载了图片后，发送广播通知刷新相册界面
                        Intent intent = new Intent();
                        // Carries only the file name as its extra, the same as delete_single.
                        intent.setAction("download_begin");
                        intent.putExtra("fileName", fileName);
                        sendBroadcast(intent);

                        // The file now exists in the download folder, which matches the check in
                        // changeViewsByStatus.
                        btnBottomDownload.setEnabled(false);
                        showToastSuccess(ImageViewActivity.this, fileName + " " + getString(R.string.download_success));
                        dismissCustomDialog();
                        // 如果点击分享，下载成功后直接跳出分享弹窗
                        if (mode == DOWNLOAD_MODE_SHARE) {
                            // 展示下载路径的图片
                            filePath = fileDownloadPath;
                            showSharePopup();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        HikLog.debugLog("httpUtils", "onFailure = " + e + "String = " + s);
                        // A failed transfer deletes both the image and thumbnail targets and
                        // enables the download button again.
                        clearUnCompletedFile();
                        showToastFailure(ImageViewActivity.this, fileName + " "
                                + getString(R.string.download_error));
                        dismissCustomDialog();
                    }
                });

        // 下载缩略图
        httpUtils.download(thumbPath, thumbDownloadPath,
                new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        HikLog.debugLog("httpUtils", "thumb downloading");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        HikLog.debugLog("httpUtils", "thumb downloaded");
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Thumbnail results are only logged; the progress dialog and the download
                        // button depend only on the main request.
                        HikLog.debugLog("httpUtils", "thumb download failed");
                    }
                });
    }

    private void showDownloadingProgressDialog() {
        View v = LayoutInflater.from(ImageViewActivity.this).inflate(R.layout.dialog_download_with_cancel, null);
        ((TextView) v.findViewById(R.id.tv_download_title)).setText(getString(R.string.downloading));
        // These views belong to this dialog instance and are replaced each time a download starts.
        tvDownloadValue = (TextView) v.findViewById(R.id.tv_download_value);
        pbDownload = (ProgressBar) v.findViewById(R.id.pb_download);

        v.findViewById(R.id.tv_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling stops only the main image request; clearUnCompletedFile then deletes
                // both targets.
                httpHandler.cancel();
                clearUnCompletedFile();
                dismissCustomDialog();
            }
        });

        showCustomDialog(v, R.style.CustomDialog, null, null, null, false);
    }

    /**
     * 取消下载时，清除可能尚未下载完，但已生成的文件
     */
    private void clearUnCompletedFile() {
        // 下载没完成，下载按钮还是可用的
        btnBottomDownload.setEnabled(true);
        // 取消时，删掉原图和缩略图
        FileUtil.deleteFile(new File(fileDownloadPath));
        // Both paths come from the latest startForegroundDownload call, so this must run only
        // after that call has set them.
        FileUtil.deleteFile(new File(thumbDownloadPath));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 2:
                // Resumes with the mode that prepareDownload saved.
                startForegroundDownload(downloadMode);
                break;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Mirrors the permissions requested in prepareDownload; EasyPermissions uses this list for
        // its never-ask-again check.
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        switch (requestCode) {
            case 2:
                // 拒绝并勾选了“以后不再询问”，需提示跳转到设置界面
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(ImageViewActivity.this,
                        getString(R.string.permission_write_storage_denied_forever),
                        R.string.sure, R.string.cancel, permissionList);
                break;
        }
    }
    // ------------------------------------------------- 分享相关 ------------------------------------------------- //

    private void showSharePopup() {
        // Passing this activity as the listener routes the popup's WeChat button to onClick.
        sharePopup = new SharePopupWindow(this, this);
        sharePopup.setImageShare();
        // Anchored at the bottom centre of the rl_main view.
        sharePopup.showAtLocation((View) findViewById(R.id.rl_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void gotoShare() {
        // Uses the same existence check as changeViewsByStatus, so the copy found here is the one
        // an earlier download saved.
        String localImagePath = Config.IMG_DOWNLOAD_PATH + fileName;
        if (FileUtil.fileExists(localImagePath)) {
            // If a copy already exists in the download folder, the popup opens without downloading
            // again, and that copy of the image shown is shared.
            fileDownloadPath = localImagePath;
            showSharePopup();
        } else {
            // When there is no copy, sharing first downloads in share mode, and onSuccess then
            // opens the popup.
            prepareDownload(DOWNLOAD_MODE_SHARE);
        }
    }

    /**
     * These share callbacks only log progress and errors; nothing in the UI changes.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            HikLog.debugLog("wechat", "onStart " + platform);
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            HikLog.debugLog("wechat", "onResult " + platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            HikLog.debugLog("wechat", "onError " + platform);
            if (null != t) {
                HikLog.debugLog("wechat", "throw " + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            HikLog.debugLog("wechat", "onCancel " + platform);
        }
    };

    private void shareImage() {
        // Checks that WeChat is installed before doing anything else.
        if (!PackageUtils.isWechatAvilible(this)) {
            showToastWarning(this, getString(R.string.wechat_not_installed));
        } else {
            sharePopup.dismiss();
            // Shares the copy at fileDownloadPath, with the thumbnail derived from that path and
            // the file name as text, to WeChat Moments.
            UMImage image = new UMImage(this, new File(fileDownloadPath));
            UMImage thumb = new UMImage(this, new File(FileUtil.getThumbPath(fileDownloadPath)));
            image.setThumb(thumb);
            new ShareAction(this).withText(fileName).withMedia(image)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).share();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the share SDK receives the outcome of the screen it opened.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//获取广播中的行为
            HikLog.debugLog(TAG, "MyReceiver:" + action);
            // The action is compared ignoring case.
            if ("disconnect_shutdown".equalsIgnoreCase(action)) {
                showToastWarning(ImageViewActivity.this, getString(R.string.camera_not_connected));
                // 如果照相机断开，在线图片无法继续查看，退出界面；本地图片可以继续查看
                if (status == STATUS_ONLINE_IMAGE) {
                    finish();
                }
            }
        }
    }
}

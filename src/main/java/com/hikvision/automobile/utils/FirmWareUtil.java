/*
 * Runs a device firmware upgrade along two routes: a package already stored under
 * Config.FIRMWARE_PATH in a folder per model and language, with one subfolder per version, or a
 * newer package offered by the platform server, which is downloaded, MD5-checked and stored there.
 * Both routes share one confirm dialog, whose title decides on OK whether to download (platform
 * route) or to upload the stored file to the device (local route), and one progress dialog fed by
 * updateDialogInfo. The single instance keeps the device name, version and language, the chosen
 * paths, the expected MD5 and the isRequested flag between calls, so checkWareToUpdate or
 * getFirmwareByHttp must run before the OK button has paths to use. Results reach callers through
 * CheckUpgradeListener and DownloadListener.
 */
package com.hikvision.automobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.customview.CustomDialog;
import com.hikvision.automobile.listener.UploadFileCallBack;
import com.hikvision.automobile.model.FirmwareJson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.DefaultSSLSocketFactory;
import com.lidroid.xutils.http.client.HttpRequest;

import easypermissions.EasyPermissions;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

/**
 * 固件相关操作类
 */
public class FirmWareUtil implements EasyPermissions.PermissionCallbacks {
    private String TAG = "FirmWareUtil";

    /**
     * Shared instance; it keeps the context it was first built with until clearInstance is called.
     */
    private static FirmWareUtil instance = null;
    /**
     * updateFirmware casts this to Activity to post back to the UI thread, so the instance must be
     * built from an Activity for uploads to work.
     */
    private Context mContext;

    private TextView mTvContent;
    private TextView mBtCancle, mBtOk;
    private TextView mTvUpdateInfo, mTvUpdateState, mTvUpdateValue, mTvComTitle;
    private ProgressBar mProgressBar;
    private CustomDialog mUpdateDialog;

    private CustomDialog mComDialog;

    private String mLocalUrl;//本地固件路径
    private String mNewFireUrl;//平台返回的固件路径  目前只应用于本地没有固件的情况
    private String mNewFireLocalUrl;//根据平台返回版本号和本地存储路径  算出需要存储的位置
    private String mNewFireVersion;//新固件版本
    /**
     * Expected checksum taken from the platform answer in getFirmwareByHttp and compared with the
     * downloaded file's MD5 in downLoadByPath.
     */
    private String mMD5;
    /**
     * Read from MyApplication at construction; every folder path and request parameter is built
     * from these, so setFirmInfo must run before a check if the device changed.
     */
    private String mFirmName = "", mFirmVersion = "", mFirmLanguage = ""; // 设备的硬件型号，版本号和语言

    /**
     * Upload target for updateFirmware, built once from Config.DEVICE_IP when the instance is
     * created.
     */
    private final String deviceUrl = "http://" + Config.DEVICE_IP + "/SMCAR/UPGRADE";
    private final String CODE_OK = "200";

    /**
     * Set once getFirmwareByHttp has handed off its request and cleared only on failure or an
     * unreadable answer, so after a successful answer checkNewFireWare does nothing until
     * setRequested(false) or a new instance.
     */
    private boolean isRequested = false;
    private CheckUpgradeListener checkListener;
    private DownloadListener downloadListener;

    private FirmWareUtil(Context context) {
        mContext = context;
        mFirmName = MyApplication.getInstance().getmFirmName();
        mFirmVersion = MyApplication.getInstance().getmFirmVersion();
        mFirmLanguage = MyApplication.getInstance().getmFirmLanguage();
        initComDialog();
        initUpdateDialog();
    }

    /**
     * Later calls return the existing instance and ignore the context passed in.
     */
    public static FirmWareUtil getInstance(Context context) {
        if (instance == null)
            instance = new FirmWareUtil(context);
        return instance;
    }

    /**
     * Dropping the instance lets the next getInstance build fresh dialogs and re-read the device
     * info for a new context.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * 判断是否开启线程查询过平台的固件升级接口
     *
     * */
    public boolean isRequested() {
        return isRequested;
    }

    public void setRequested(boolean requested) {
        isRequested = requested;
    }

    public CheckUpgradeListener getCheckListener() {
        return checkListener;
    }

    public void setCheckListener(CheckUpgradeListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * 固件下载监听
     *
     * */
    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public String getmNewFireVersion() {
        return mNewFireVersion;
    }

    public void setmNewFireVersion(String mNewFireVersion) {
        this.mNewFireVersion = mNewFireVersion;
    }

    /**
     * Overrides the values read from MyApplication; it does not rebuild any path already stored in
     * mLocalUrl or mNewFireLocalUrl.
     */
    public void setFirmInfo(String firmName, String version, String language) {
        mFirmName = firmName;
        mFirmVersion = version;
        mFirmLanguage = language;
    }

    /* 判断路径是否位于指定目录之内 */
    private boolean isInsideFolder(String folder, String path) {
        try {
            // Canonical paths resolve "..", "." and links, so a path such as firmDir/../x resolves
            // outside firmDir and is rejected.
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding a trailing separator makes a sibling with a longer name fail: base /a/b
            // becomes /a/b/, so /a/bc/x does not match; a resolve error counts as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /* 逐段比较版本号, 数字段按数值比较, 如 V1.0.10 高于 V1.0.9 */
    private static int compareVersion(String v1, String v2) {
        // Splits at each digit/non-digit boundary, e.g. "V1.0.10" becomes V, 1, ., 0, ., 10.
        String[] a = v1.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
        String[] b = v2.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
        for (int i = 0; i < a.length && i < b.length; i++) {
            // Number runs compare by value through BigInteger, so any length of digits works and
            // 10 beats 9; other runs compare ignoring case.
            int c = a[i].matches("\\d+") && b[i].matches("\\d+")
                    ? new BigInteger(a[i]).compareTo(new BigInteger(b[i])) : a[i].compareToIgnoreCase(b[i]);
            if (c != 0)
                return c;
        }
        // When all shared segments match, the longer one is higher: "V1.0" against "V1.0.1" gives
        // 4 - 6 = -2.
        return a.length - b.length;
    }

    /* 检测各个参数是否为空 */
    private boolean paramsNotEmpty(String... s) {
        boolean result = false;
        for (String m : s) {
            // Stops at the first null or empty argument; with no arguments at all the result is
            // true.
            if (m == null || m.equals("")) {
                return result = false;
            }
        }
        result = true;
        return result;
    }

    /**
     * 检测本地的固件，若本地的固件比设备当前的固件高，
     * 则可直接升级，不需要请求平台接口。
     * 返回ture代表检测到的固件可以升级
     *
     * @param isShowDialog 是否进弹出dialog
     * @return ture,代表检测到的固件可以升级
     */
    public boolean checkWareToUpdate(boolean isShowDialog) {
        // The folder name that FileUtil.getFolderName returns for this model-language folder is
        // treated as the stored firmware version.
        String localDir = Config.FIRMWARE_PATH + mFirmName + "-" + mFirmLanguage;
        String versionName = FileUtil.getFolderName(localDir);

        // Nothing to compare if no package folder exists or the device version is unknown.
        if (StringUtil.isEmpty(versionName) || StringUtil.isEmpty(mFirmVersion))
            return false;

        if (compareVersion(versionName, mFirmVersion) > 0) {
            // mLocalUrl is set before the file check, so it holds this path even when the package
            // file is missing and false is returned.
            mLocalUrl = localDir + File.separator + versionName + File.separator + "digicap.dav";
            if (FileUtil.fileExists(mLocalUrl)) {
                mNewFireVersion = versionName;
                if (!isShowDialog)
                    return true;

                Log.d(TAG, "update : " + mLocalUrl);
                // The title is not dialog_title_alert, so OK in the shared confirm dialog takes
                // the upload branch and sends mLocalUrl to the device.
                mTvComTitle.setText(R.string.firm_ware);
                mTvContent.setText(R.string.localUpdate);
                mBtOk.setText(R.string.sure);
                mComDialog.show();
                return true;
            }
        }
        return false;
    }

    // ##########################################  从平台获取新固件下载地址，并下载固件包 ##########################################

    /**
     * 当本地无固件，请求平台固件升级接口
     */
    public void checkNewFireWare() {
        // Prevents a second platform query while one is pending or after one has succeeded.
        if (!isRequested) {
            Log.d(TAG, "request platform upgrade");
            getFirmwareByHttp();
        }
    }

    /* 从平台服务器下载固件, MD5校验 */
    private void downLoadByPath(final String url, String localUrl) {
        HttpUtils http = new HttpUtils();
        http.configSSLSocketFactory(DefaultSSLSocketFactory.getSocketFactory());
        http.download(url, localUrl, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // Percent of bytes received, e.g. 512 of 2048 bytes gives 25.
                int value = (int) ((float) current / total * 100);
                Log.d("http", String.valueOf(value) + "%");
                updateDialogInfo(mContext.getString(R.string.updateNow), mContext.getString(R.string.downloadFirm), value, false);
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                Log.i(TAG, "onSuccess = " + responseInfo);
                updateDialogInfo(mContext.getString(R.string.updateNow), mContext.getString(R.string.downloadFirm), 100, true);
                // The MD5 check runs only after the whole file is written, and the dialog is
                // closed first by passing true.
                String md5 = FileUtil.getFileMD5(responseInfo.result);
                HikLog.debugLog(TAG, md5);
                if (downloadListener != null) {
                    // Success needs a non-empty MD5 equal to the platform's value; an empty or
                    // different MD5 reports the checksum failure message.
                    if (!(StringUtil.isEmpty(md5)) && md5.equals(mMD5)) {
                        downloadListener.onDownloadSuccess();
                    } else {
                        downloadListener.onDownloadFailure(mContext.getString(R.string.firmware_md5_check_failure));
                    }
                }
                // A bad package is removed whether or not a listener is set, so checkWareToUpdate
                // cannot later offer it for upload.
                if (StringUtil.isEmpty(md5) || !md5.equals(mMD5)) {
                    deleteFirmWare();
                }
            }

            @Override
            public void
            onFailure(HttpException error, String message) {
                Log.i(TAG, "onDownloadFailure = " + error + "String = " + message);
                updateDialogInfo(mContext.getString(R.string.download_error), "", 0, true);
                // Deletes the whole model-language folder so a partial download is not left
                // behind.
                deleteFirmWare();
                if (downloadListener != null) {
                    downloadListener.onDownloadFailure(message);
                }
            }

        });

    }

    /**
     * 根据本地固件路径上传固件给设备,再由设备升级
     *
     * @param packagePath
     */
    private void updateFirmware(final String packagePath) {
        // The upload runs on its own thread, and every callback posts back to the UI thread before
        // touching the dialog views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtil.uploadFileViaSocket(mContext, packagePath, deviceUrl, new UploadFileCallBack() {
                    @Override
                    public void onUploading(final long current, final long total) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same percent formula as the download, here for bytes sent to the
                                // device.
                                int value = (int) ((float) current / total * 100);
                                Log.d(TAG, String.valueOf(value) + "%");
                                updateDialogInfo(mContext.getString(R.string.updateNow), mContext.getString(R.string.transportFirm), value, false);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final String result) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                            }
                        });

                    }

                    @Override
                    public void onFailure(String result) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "update failed");
                                updateDialogInfo(mContext.getString(R.string.upload_failed), "", 0, true);
                                // updateDialogInfo with true has already closed the dialog; this
                                // second dismiss leaves it closed.
                                mUpdateDialog.dismiss();
                                Toast.makeText(mContext, R.string.upgrade_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }).

                start();
    }

    /**
     * 初始化升级进度框
     */
    private void initUpdateDialog() {
        mUpdateDialog = new CustomDialog(mContext, R.style.CustomDialog);
        // The progress dialog cannot be closed by the user; only updateDialogInfo with isdismiss
        // true or the failure path hides it.
        mUpdateDialog.setCancelable(false);
        mUpdateDialog.setCanceledOnTouchOutside(false);
        mUpdateDialog.setContentView(LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null));
        mTvUpdateInfo = (TextView) mUpdateDialog.findViewById(R.id.tv_info);
        mTvUpdateState = (TextView) mUpdateDialog.findViewById(R.id.tv_state);
        mTvUpdateValue = (TextView) mUpdateDialog.findViewById(R.id.tv_value);
        mProgressBar = (ProgressBar) mUpdateDialog.findViewById(R.id.progress_update);
        // A maximum of 100 lets every caller pass a plain percent.
        mProgressBar.setMax(100);
    }

    /**
     * 初始化确认升级框
     */
    private void initComDialog() {
        mComDialog = new CustomDialog(mContext, R.style.CustomDialog);
        mComDialog.setCancelable(false);
        mComDialog.setCanceledOnTouchOutside(false);
        mComDialog.setContentView(
                LayoutInflater.from(mContext).inflate(R.layout.dialog_ok_cancel_with_title, null));
        mTvComTitle = (TextView) mComDialog.findViewById(R.id.confirm_title);
        mTvContent = (TextView) mComDialog.findViewById(R.id.confirm_content);
        mBtCancle = (TextView) mComDialog.findViewById(R.id.dialog_cancel);
        mBtOk = (TextView) mComDialog.findViewById(R.id.dialog_confirm);
        // Default text; checkWareToUpdate replaces it with the local-upgrade text, and
        // getFirmwareByHttp leaves whatever text was last set.
        mTvContent.setText(mContext.getString(R.string.downloadNewFirm));

        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出下载提示框
                if (mTvComTitle.getText().toString().equals(mContext.getString(R.string.dialog_title_alert))) {
                    // The title string selects the route: only getFirmwareByHttp sets
                    // dialog_title_alert, which means a platform download needs storage access
                    // before it starts.
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(mContext, perms)) {
                        mComDialog.dismiss();
                        mUpdateDialog.show();
                        deleteFirmWare();
                        // The model-language folder is cleared first, so only the new version is
                        // left there after the download.
                        downLoadByPath(mNewFireUrl, mNewFireLocalUrl);
                    } else {
                        // Request code 2 must match the case in onPermissionsGranted, which
                        // repeats the download steps once access is granted.
                        EasyPermissions.requestPermissions(mContext, mContext.getString(R.string.permission_write_storage_denied),
                                2, perms);
                    }
                } else {
                    // Any other title means the confirm came from checkWareToUpdate, so the stored
                    // package is uploaded to the device.
                    mComDialog.dismiss();
                    mUpdateDialog.show();
                    updateFirmware(mLocalUrl);
                }
            }
        });
        mBtCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mComDialog.dismiss();
            }
        });
    }


    /**
     * 更新升级进度框信息
     *
     * @param info
     * @param content
     * @param value
     * @param isdismiss
     */
    public void updateDialogInfo(String info, String content, int value, boolean isdismiss) {
        // While the dialog is visible, the given texts and percent are shown as passed.
        if (mUpdateDialog.isShowing()) {
            mTvUpdateInfo.setText(info);
            mTvUpdateState.setText(content);
            mTvUpdateValue.setText(String.valueOf(value) + "%");
            mProgressBar.setProgress(value);
        } else {
            // If the dialog is hidden, the arguments are ignored: it is reset to 0 with the
            // generic text and shown, so the first progress call only reopens it.
            mTvUpdateInfo.setText(mContext.getString(R.string.updateNow));
            mTvUpdateState.setText("");
            mTvUpdateValue.setText("");
            mProgressBar.setProgress(0);
            mUpdateDialog.show();
        }
        // The close runs after either branch, so a call with true on a hidden dialog shows it and
        // hides it again at once.
        if (isdismiss) mUpdateDialog.dismiss();
    }


    public boolean isDialogShow() {
        // True when either the confirm or the progress dialog is on screen; both must have been
        // created.
        if (mComDialog != null && mUpdateDialog != null && (mComDialog.isShowing() || mUpdateDialog.isShowing())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除固件
     */
    public void deleteFirmWare() {
        String localDir = Config.FIRMWARE_PATH + mFirmName + "-" + mFirmLanguage;
        // Removes every stored version for this model and language, not only the one last
        // downloaded.
        FileUtil.deleteFolderFile(localDir);
    }

    public void getFirmwareByHttp() {

        RequestParams params = new RequestParams();
        // Form fields sent to the platform; the device type is a fixed value.
        params.addBodyParameter("version", mFirmVersion);
        params.addBodyParameter("deviceType", "5");
        params.addBodyParameter("model", mFirmName);
        params.addBodyParameter("ip", Constant.PLATFORM_IP);
        params.addBodyParameter("language", mFirmLanguage);
        Log.d(TAG, "request= " + mFirmVersion + " / " + mFirmName + " / " + mFirmLanguage);
        // 6000 is passed to HttpUtils as its timeout for this query.
        HttpUtils http = new HttpUtils(6000);
        http.send(HttpRequest.HttpMethod.POST,
                Constant.PLATFORM_SERVER_URL + "app/firmware/updateFirmware.go",
                params,
                new RequestCallBack() {

                    @Override
                    public void onSuccess(ResponseInfo responseInfo) {
                        String result = responseInfo.result.toString();
                        Log.d(TAG, "http get platform firmware info result: " + result);
                        try {
                            // The answer is expected as {"result":{"code":...,"data":...}}; any
                            // missing level throws and goes to onResultError.
                            JSONObject childJson = JSON.parseObject(result).getJSONObject("result");
                            String code = childJson.getString("code");
                            if (CODE_OK.equals(code)) {

                                try {
                                    String dataJson = childJson.getString("data");
                                    FirmwareJson fj = JSON.parseObject(dataJson, FirmwareJson.class);
                                    String deviceModel = fj.getDeviceModel();
                                    final String version = fj.getVersion();
                                    final String resourceUrl = fj.getResourceUrl();
                                    Log.d(TAG, "http get platform firmware info success: "
                                            + deviceModel + " / " + version + " / " + resourceUrl);
                                    // Stored before the UI step so downLoadByPath can compare
                                    // against it even if no download is started.
                                    mMD5 = fj.getMd5Code();
                                    ThreadExecutor.getIns().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only a version strictly higher than the device's
                                            // counts; otherwise no dialog and no listener call
                                            // follow.
                                            if (compareVersion(version, mFirmVersion) > 0) {
                                                String firmDir = Config.FIRMWARE_PATH + mFirmName + "-" + mFirmLanguage;
                                                String newLocalUrl = firmDir + File.separator + version + File.separator + "digicap.dav";
                                                // The version string from the server becomes a
                                                // folder name, so a value that resolves outside
                                                // firmDir, such as one with "..", is rejected.
                                                if (!isInsideFolder(firmDir, newLocalUrl)) {
                                                    Log.d(TAG, "invalid firmware version: " + version);
                                                    return;
                                                }
                                                mNewFireLocalUrl = newLocalUrl;
                                                if (!FileUtil.fileExists(mNewFireLocalUrl)) {
                                                    mNewFireUrl = resourceUrl;
                                                    mNewFireVersion = version;
                                                    // This title sends the shared confirm dialog's OK
                                                    // into the download branch using mNewFireUrl and
                                                    // mNewFireLocalUrl.
                                                    mTvComTitle.setText(R.string.dialog_title_alert);
                                                    mBtOk.setText(R.string.sure);
                                                    mComDialog.show();
                                                } else {
                                                    // The package for this version is already stored, so
                                                    // no download is offered and the caller is told
                                                    // through onSuccessException.
                                                    if (checkListener != null) {
                                                        String msg = mContext.getString(R.string.has_local_upgrade_package);
                                                        checkListener.onSuccessException(msg);
                                                    }
                                                }

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    onResultError();
                                }
                            } else {
                                // The server answered but not with "200"; the code is turned into
                                // a message by ErrorCodesUtil.
                                if (checkListener != null) {
                                    String msg = ErrorCodesUtil.getErrorMsg(code, mContext);
                                    checkListener.onSuccessException(msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onResultError();
                        }
                    }

                    /* 平台返回内容无法解析: 通知监听者, 允许再次查询 */
                    private void onResultError() {
                        if (checkListener != null) {
                            checkListener.onFailure(mContext.getString(R.string.get_data_failed));
                        }
                        // Clearing the flag lets a later checkNewFireWare query again.
                        isRequested = false;
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.d(TAG, "http error,error code is " + e.getExceptionCode());
                        if (checkListener != null) {
                            String msg = ErrorCodesUtil.getErrorMsg(String.valueOf(e.getExceptionCode()), mContext);
                            checkListener.onFailure(msg);
                        }
                        isRequested = false;
                    }
                });
        // Set once the request has been handed off, so checkNewFireWare stops repeating it; the
        // failure callbacks clear it again.
        isRequested = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This object is not an Activity, so the host must pass its permission results here for
        // onPermissionsGranted to run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            // Matches the request code used in the confirm dialog's OK handler and repeats its
            // download steps.
            case 2:
                mComDialog.dismiss();
                mUpdateDialog.show();
                deleteFirmWare();
                downLoadByPath(mNewFireUrl, mNewFireLocalUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * onFailure covers network errors and unreadable answers; onSuccessException covers answers
     * that lead to no download, such as an error code or a package already stored.
     */
    public interface CheckUpgradeListener {
        void onFailure(String errorMsg);

        void onSuccessException(String errorMsg);
    }

    /**
     * Called once per download: success only when the file's MD5 matches the platform value,
     * failure with a message otherwise.
     */
    public interface DownloadListener {
        void onDownloadFailure(String errorMsg);

        void onDownloadSuccess();
    }
}

/*
 * Provides the general settings screen: firmware upgrade checks and download follow-up, auto time
 * sync and play-buffer preferences, and clearing of the download and cache folders with a size
 * display. Firmware work goes through the FirmWareUtil singleton, which calls back into this
 * activity as check and download listener only between onResume and onPause. A finished download
 * leads to a location-permission check and then the Wi-Fi list screen, and permission results come
 * back through EasyPermissions. The activity also registers with AmbaUtil and turns error replies
 * into failure toasts. Play-buffer changes are made in ParamsListActivity and displayed from its
 * result.
 */
package com.hikvision.automobile.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.umeng.analytics.MobclickAgent;

import easypermissions.EasyPermissions;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class GeneralActivity extends BaseActivity implements AmbaListener,
        FirmWareUtil.CheckUpgradeListener, FirmWareUtil.DownloadListener,
        EasyPermissions.PermissionCallbacks {
    private final String TAG = GeneralActivity.class.getSimpleName();
    private RelativeLayout rlClearCache;
    private TextView tvCacheSize;
    private TextView tvPlayBuffer;
    private ErrorInfo mErrorInfo;
    /**
     * Links the startActivityForResult call for the play-buffer picker to the matching case in
     * onActivityResult. Permission request codes travel through a separate callback, so they do
     * not clash with this value.
     */
    private final int REQUEST_CODE_SET_SINGLE_PARAM = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        initTitleBar(getResources().getString(R.string.general_setting));
        addSubscribeList();
        initVariable();
        findView();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clearInstance runs before getInstance(this), so the listeners are set on the instance
        // obtained after clearing, with this activity passed in. Both listeners are set on every
        // resume.
        FirmWareUtil.clearInstance();
        FirmWareUtil.getInstance(this).setCheckListener(this);
        FirmWareUtil.getInstance(this).setDownloadListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching both listeners while paused keeps firmware check and download callbacks from
        // showing toasts or dialogs on an activity that is not in the foreground.
        FirmWareUtil.getInstance(this).setCheckListener(null);
        FirmWareUtil.getInstance(this).setDownloadListener(null);
    }

    private void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<>();
        // Registers under TAG with an empty message-id list, passing this activity as the
        // AmbaListener whose receiverMessage handles the replies.
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    private void initVariable() {
        mErrorInfo = new ErrorInfo(this);
    }

    private void findView() {
        rlClearCache = (RelativeLayout) findViewById(R.id.rl_clear_cache);
        tvCacheSize = (TextView) findViewById(R.id.tv_cache_size);

        findViewById(R.id.rl_device_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计
                MobclickAgent.onEvent(GeneralActivity.this, "M_check_update");
                // The requested flag is reset on every tap before checking. Which check runs
                // depends on whether the phone is on the device's Wi-Fi.
                FirmWareUtil.getInstance(GeneralActivity.this).setRequested(false);
                // On the device's Wi-Fi, only a local package is looked for with
                // checkWareToUpdate(true), and a false result means there is nothing to install.
                if (NetworkUtil.isDeviceWifiConnected(GeneralActivity.this)) {
                    if (!FirmWareUtil.getInstance(GeneralActivity.this).checkWareToUpdate(true)) {
                        showToastWarning(GeneralActivity.this, getString(R.string.no_local_upgrade_package));
                    }
                } else {
                    // Off the device's Wi-Fi, a new firmware query is made when
                    // checkWareToUpdate(false) is true. Otherwise the query is still made when the
                    // app already knows both a firmware name and a version. If either is empty,
                    // the user is told no device has been connected.
                    if (FirmWareUtil.getInstance(GeneralActivity.this).checkWareToUpdate(false)) {
                        FirmWareUtil.getInstance(GeneralActivity.this).checkNewFireWare();
                    } else {
                        if (!StringUtil.isEmpty(MyApplication.getInstance().getmFirmName())
                                && !StringUtil.isEmpty(MyApplication.getInstance().getmFirmVersion())) {
                            FirmWareUtil.getInstance(GeneralActivity.this).checkNewFireWare();

                        } else {
                            showToastWarning(GeneralActivity.this, getString(R.string.no_connected_device_upgrade));
                        }
                    }
                }
            }
        });

        final ToggleButton tbAutoSyncTime = (ToggleButton) findViewById(R.id.tb_auto_sync_time);
        // The stored flag defaults to true when the key is absent. On click, the ToggleButton has
        // already flipped, so isChecked() is the new value to save.
        tbAutoSyncTime.setChecked(PreferencesUtils.getBoolean(this, "autoSyncTime", true));
        tbAutoSyncTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(GeneralActivity.this, "M_NTP");
                PreferencesUtils.putBoolean(GeneralActivity.this, "autoSyncTime", tbAutoSyncTime.isChecked());
            }
        });

        tvPlayBuffer = (TextView) findViewById(R.id.tv_play_buffer);
        // The stored value is an internal key such as play_buffer_0, not display text.
        // TranslateUtil turns it into the label, and play_buffer_0 is used when nothing is saved
        // yet.
        tvPlayBuffer.setText(TranslateUtil.translateToCN(PreferencesUtils.getString(this, "play_buffer", "play_buffer_0"), this));
        findViewById(R.id.rl_play_buffer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // options (display labels) and optionsRequest (stored keys) are parallel arrays,
                // so index i in one must describe the same choice as index i in the other.
                // setting_param names the preference key, and setting_summary passes the label
                // shown now.
                CharSequence[] options = {getString(R.string.play_buffer_0), getString(R.string.play_buffer_5), getString(R.string.play_buffer_10)};
                CharSequence[] optionsRequest = {"play_buffer_0", "play_buffer_5", "play_buffer_10"};

                Bundle bundle = new Bundle();
                bundle.putCharSequenceArray("setting_options",options);
                bundle.putCharSequenceArray("setting_options_request",optionsRequest);
                bundle.putString("setting_title", getString(R.string.play_buffer));
                bundle.putString("setting_summary", tvPlayBuffer.getText().toString());
                bundle.putString("setting_param", "play_buffer");
                Intent intent = new Intent(GeneralActivity.this, ParamsListActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_SET_SINGLE_PARAM);
            }
        });
    }

    private void initView() {
        getCacheSize();

        rlClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //友盟统计
                MobclickAgent.onEvent(GeneralActivity.this, "M_clear_cache");
                View view = LayoutInflater.from(GeneralActivity.this).inflate(
                        R.layout.dialog_ok_cancel_with_title, null);
                ((TextView) view.findViewById(R.id.confirm_title))
                        .setText(R.string.clear_cache_title);
                ((TextView) view.findViewById(R.id.confirm_content))
                        .setText(R.string.clear_cache_content);
                view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });

                view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The progress dialog is opened with 60 * 1000, that is 60000, and the
                        // clear_cache_failed text. Deletion then runs on a new thread so the UI
                        // thread is not blocked while walking the folders.
                        showCustomProgressDialog(getString(R.string.clear_cache_ing), 60 * 1000, false, getString(R.string.clear_cache_failed));
                        // Five folders are emptied one after another, and only then does the code
                        // post back to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileUtil.deleteFolderFile(Config.NORMAL_DOWNLOAD_PATH);
                                FileUtil.deleteFolderFile(Config.EVENT_DOWNLOAD_PATH);
                                FileUtil.deleteFolderFile(Config.IMG_DOWNLOAD_PATH);
                                FileUtil.deleteFolderFile(Config.CACHE_PATH);
                                FileUtil.deleteFolderFile(Config.FIRMWARE_PATH);

                                // View updates and the toast must run on the UI thread, so they
                                // are posted back from the worker thread. getCacheSize is
                                // recomputed after the deletions so the displayed size reflects
                                // them.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showToastSuccess(GeneralActivity.this, getString(R.string.clear_cache_success));
                                        getCacheSize();
                                        dismissCustomDialog();
                                        //发送delete_multi广播
                                        Intent intent = new Intent();
                                        // Announces the deletion to any receiver listening for the
                                        // delete_multi action.
                                        intent.setAction("delete_multi");
                                        sendBroadcast(intent);
                                    }
                                });
                            }
                        }).start();
                    }
                });
                // The confirm dialog built above is shown here. Its cancel button only dismisses
                // it, and its confirm button starts the clearing.
                showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
            }
        });
    }

    private void getCacheSize() {
        File autoPath = new File(Config.EXTERNAL_PATH);
        long totalSize = FileUtil.getFolderSize(autoPath);
        // Bytes are converted to megabytes by dividing by 1024 × 1024, which gives a value for the
        // whole EXTERNAL_PATH tree.
        double total = totalSize / (1024.0 * 1024.0);
        // The double is converted through its String form and rounded half-up to two decimals. For
        // example, 3,000,000 bytes is 2.86102294921875, which shows as "2.86". Exactly 1,572,864
        // bytes is 1.5, which shows as "1.50" because setScale keeps the trailing zero.
        BigDecimal bd = new BigDecimal(String.valueOf(total)).setScale(2, BigDecimal.ROUND_HALF_UP);
        tvCacheSize.setText(getString(R.string.cache_size, String.valueOf(bd)));
    }

    @Override
    public void receiverMessage(final int msgID, final String msg) {
        // There are three outcomes: the literal connect-failure message is only logged, a reply
        // with a nonzero rval becomes a failure toast, and any other reply only has its message id
        // logged.
        if ("amba_connect_failed".equals(msg)) {
            // 连接失败
            HikLog.errorLog(TAG, "connect failed");
        } else if (AnalysicResult.getRval(msg) != 0) {
            // The error lookup and toast run through runOnUiThread, so views are touched on the
            // main thread whichever thread delivers the message. The rval is parsed again from msg
            // inside the runnable.
            runOnUiThread(new Thread() {
                @Override
                public void run() {
                    int errorPosition = mErrorInfo.getErrorPosition(AnalysicResult.getRval(msg));
                    showToastFailure(GeneralActivity.this, mErrorInfo.getErrorReason(errorPosition));
                }
            });
        } else {
            int msgId = AnalysicResult.getMsgId(msg);
            HikLog.debugLog(TAG, String.valueOf(msgId));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data returns at once, so a picker closed with no Intent leaves the
        // label unchanged.
        if (null == data) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SET_SINGLE_PARAM:
                // Only RESULT_OK updates the label, using the setting_summary string that the
                // picker returns.
                if (resultCode == RESULT_OK) {
                    tvPlayBuffer.setText(data.getStringExtra("setting_summary"));
                }
                break;
        }
    }

    @Override
    public void onSuccessException(String code) {
        // FirmWareUtil reports both outcomes as ready-made strings. An exception on an otherwise
        // successful check is shown as a warning, and a failure is shown as a failure toast.
        showToastWarning(this, code);
    }

    @Override
    public void onFailure(String code) {
        showToastFailure(this, code);
    }

    @Override
    public void onDownloadSuccess() {
        // After a firmware download, the user confirms whether to continue. Confirming goes
        // through the location-permission gate before the Wi-Fi list opens, and cancelling only
        // closes the dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) view.findViewById(R.id.confirm_content)).setText(R.string.download_completed_to_upgrade);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareWifiListActivity();
                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void onDownloadFailure(String reason) {
        showToastFailure(this, reason);
    }

    public void prepareWifiListActivity() {
        String[] permissionArray = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Both fine and coarse location must be granted to go straight to the Wi-Fi list.
        // Otherwise they are requested with code 1, and onPermissionsGranted case 1 completes the
        // navigation.
        if (EasyPermissions.hasPermissions(this, permissionArray)) {
            gotoWifiListActivity();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_location_denied), 1, permissionArray);
        }
    }

    private void gotoWifiListActivity() {
        Intent intent = new Intent(this, WifiListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system result is handed to EasyPermissions, which reports back to this activity
        // through onPermissionsGranted or onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 1 is the location request made in prepareWifiListActivity.
        switch (requestCode) {
            case 1:
                gotoWifiListActivity();
                break;
            case 2: // FirmWareUtil asked for storage through this activity
                FirmWareUtil.getInstance(this).onPermissionsGranted(requestCode, perms);
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1:
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                // When a location request is refused, EasyPermissions is asked to check whether
                // the refusal is permanent for the two location permissions, using the
                // forever-denied text and the sure/cancel labels.
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, getString(R.string.permission_location_denied_forever),
                        R.string.sure, R.string.cancel,permissionList);
                break;
        }
    }
}

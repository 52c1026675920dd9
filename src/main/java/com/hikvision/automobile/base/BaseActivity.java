package com.hikvision.automobile.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.automobile.R;
import com.hikvision.automobile.customview.CustomDialog;
import com.hikvision.automobile.utils.HikLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the app's screens: the title bar, one dialog slot (custom or progress dialog), toasts,
 * the Wi-Fi state receiver with its hooks, and the app-to-background hook.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /** Timeout of a progress dialog shown without one. */
    private static final long DEFAULT_PROGRESS_TIMEOUT = 30 * 1000;
    /** Activities of this app between onStart and onStop; 0 means the app is in the background. */
    private static int sStartedCount = 0;

    protected WifiManager wifiManager;
    /** Timeout timer of the progress dialog; non-null exactly while a progress dialog is up. */
    protected Timer timer;
    /** Time of the last accepted click, and the interval under which a click counts as fast (ms). */
    protected long lastClickTime = 0;
    protected long fastClickDiff = 500;

    private CustomDialog mDialog;
    private BroadcastReceiver mWifiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sStartedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        sStartedCount--;
        if (sStartedCount <= 0) {
            sStartedCount = 0;
            onAppEnterBackground();
        }
    }

    @Override
    protected void onDestroy() {
        dismissCustomDialog();
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the title and wires the back button of the title bar (R.id.ib_back and
     * R.id.tv_base_title in the screen's layout). Safe to call again to change the title.
     */
    protected void initTitleBar(String title) {
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_base_title)).setText(title);
    }

    public void showCustomProgressDialog(String msg) {
        showCustomProgressDialog(msg, DEFAULT_PROGRESS_TIMEOUT, false, null);
    }

    public void showCustomProgressDialog(String msg, long timeout) {
        showCustomProgressDialog(msg, timeout, false, null);
    }

    /**
     * Shows a progress dialog in the dialog slot. After timeout ms it closes by itself and, when
     * timeoutMsg is given, shows it as a failure toast.
     */
    public void showCustomProgressDialog(String msg, long timeout, boolean cancelable, final String timeoutMsg) {
        View view = LayoutInflater.from(this).inflate(R.layout.base_dialog_progress, null);
        ((TextView) view.findViewById(R.id.tv_progress_msg)).setText(msg);
        if (!showDialog(view, R.style.CustomDialog, cancelable)) {
            return;
        }
        final Timer t = new Timer(true);
        timer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the dialog this timer belongs to times out.
                        if (timer == t) {
                            HikLog.debugLog(TAG, "progress dialog timed out");
                            dismissCustomDialog();
                            if (timeoutMsg != null) {
                                showToastFailure(BaseActivity.this, timeoutMsg);
                            }
                        }
                    }
                });
            }
        }, timeout);
    }

    /**
     * Shows view in a dialog of the given theme, replacing the current dialog. The three listeners
     * are set when given.
     */
    public void showCustomDialog(View view, int themeResId, DialogInterface.OnCancelListener onCancel,
                                 DialogInterface.OnDismissListener onDismiss,
                                 DialogInterface.OnKeyListener onKey, boolean cancelable) {
        if (showDialog(view, themeResId, cancelable)) {
            mDialog.setOnCancelListener(onCancel);
            mDialog.setOnDismissListener(onDismiss);
            mDialog.setOnKeyListener(onKey);
        }
    }

    private boolean showDialog(View view, int themeResId, boolean cancelable) {
        dismissCustomDialog();
        if (isFinishing()) {
            return false;
        }
        mDialog = new CustomDialog(this, themeResId);
        mDialog.setContentView(view);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(cancelable);
        mDialog.show();
        return true;
    }

    /** Closes the custom or progress dialog and its timer; does nothing when none is up. */
    public void dismissCustomDialog() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    public void showToastSuccess(Context context, String msg) {
        showToast(context, msg);
    }

    public void showToastFailure(Context context, String msg) {
        showToast(context, msg);
    }

    public void showToastWarning(Context context, String msg) {
        showToast(context, msg);
    }

    private void showToast(Context context, final String msg) {
        final Context ctx = context != null ? context : this;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Registers the Wi-Fi receiver once per screen; it is unregistered in onDestroy. With no
     * receiver, the built-in one calls onWifiConnected, onWifiDisconnected and onAuthError. A given
     * receiver gets its actions plus NETWORK_STATE_CHANGED_ACTION.
     */
    public void registerWifiReceiver(String[] actions, BroadcastReceiver receiver) {
        if (mWifiReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (receiver == null) {
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            receiver = new WifiReceiver();
        } else if (actions != null) {
            for (String action : actions) {
                filter.addAction(action);
            }
        }
        mWifiReceiver = receiver;
        registerReceiver(receiver, filter);
    }

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info == null) {
                    return;
                }
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    onWifiConnected();
                } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    onWifiDisconnected();
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                    onAuthError();
                }
            }
        }
    }

    public void onWifiConnected() {
    }

    public void onWifiDisconnected() {
    }

    public void onAuthError() {
    }

    public void onDeviceDisconnected() {
    }

    /** Called when the last started screen of the app stops. */
    protected void onAppEnterBackground() {
        HikLog.debugLog(TAG, "app entered background");
    }

    /**
     * Builds a configuration for cipher 1 (open), 2 (WEP) or 3 (WPA-PSK); null for any other code.
     */
    public WifiConfiguration createWifiInfo(String ssid, String password, int cipher) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (cipher) {
            case 1:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case 2:
                config.wepKeys[0] = "\"" + password + "\"";
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepTxKeyIndex = 0;
                break;
            case 3:
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                return null;
        }
        return config;
    }

    /** The saved configuration of ssid (unquoted), or null. */
    public WifiConfiguration isExist(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }
}

/*
 * Lets the user enter a password for one network and then either join that network from the phone
 * or send the credentials to the device. Intent extras set the target SSID, cipher and mode at
 * creation. In mode 1 the login button sends the SSID and password through AmbaUtil, and
 * receiverMessage handles the replies; in any other mode a worker thread adds and enables a
 * WifiConfiguration on the phone. The result of a phone-side join arrives later through the
 * overridden onWifiConnected and onAuthError hooks, which read isConnecting and currentId as set
 * by that thread. A successful join stores the password in preferences under the SSID, and
 * findView reads it back to prefill the field next time.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.WifiManagerHelper;

import java.util.ArrayList;
import java.util.List;

public class WifiConnectActivity extends BaseActivity implements View.OnClickListener, AmbaListener {
    public static final String TAG = WifiConnectActivity.class.getSimpleName();
    public static final String PARAM_SSID = "ssid";
    public static final String PARAM_CIPHER = "cipher";
    public static final String PARAM_WIFI_MODE = "wifiMode";

    private EditText etWifiPassword;
    private Button btnLogin;
    private String ssid;
    /**
     * Security type from WifiListActivity.getSecurity: SECURITY_NONE, SECURITY_WEP or
     * SECURITY_PSK, or 0 when the extra is absent.
     */
    private int cipher;
    /**
     * 1 selects the path that sends credentials to the device; any other value, including the -1
     * default, joins the network from the phone.
     */
    private int wifiMode = -1;
    /**
     * The worker thread sets this after a connect attempt, so onAuthError reacts only to failures
     * that follow an attempt from this screen; it is cleared once one failure has been handled.
     */
    private boolean isConnecting = false;
    private boolean isEyeOpen = false;
    /**
     * Network id the phone was using before the connect attempt, or -1 when it had none;
     * onWifiConnected re-enables it afterwards.
     */
    private int currentId;
    private ImageButton ibPasswordEye;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connect);
        initTitleBar(getResources().getString(R.string.wifi_connect));
        ssid = getIntent().getStringExtra(PARAM_SSID);
        cipher = getIntent().getIntExtra(PARAM_CIPHER, 0);
        wifiMode = getIntent().getIntExtra(PARAM_WIFI_MODE, -1);
        findView();
        registerWifiReceiver(null, null);
        // The screen subscribes to device messages only in mode 1, so in the phone-side mode
        // receiverMessage has nothing registered to deliver.
        if (wifiMode == 1) {
            List<Integer> subscribeList = new ArrayList<>();
            subscribeList.add(2);
            subscribeList.add(1552);
            subscribeList.add(1537);
            AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
        }
    }

    private void findView() {
        TextView tvWifiName = (TextView) findViewById(R.id.tv_wifi_name);
        tvWifiName.setText(ssid);
        etWifiPassword = (EditText) findViewById(R.id.et_wifi_password);
        // The field is empty on a first visit; afterwards it holds the last password that led to a
        // completed connection for this SSID.
        etWifiPassword.setText(PreferencesUtils.getString(this, ssid, ""));
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        TextView tvHelp = (TextView) findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        ibPasswordEye = (ImageButton) findViewById(R.id.ib_password_eye);
        ibPasswordEye.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_password_eye:
                // Switches between masked and plain text; isEyeOpen records which transformation
                // and icon are currently active.
                if (isEyeOpen) {
                    etWifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    ibPasswordEye.setImageResource(R.drawable.btn_password_eye_close);
                    isEyeOpen = false;
                } else {
                    etWifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    ibPasswordEye.setImageResource(R.drawable.btn_password_eye_open);
                    isEyeOpen = true;
                }
                break;
            case R.id.btn_login:
                if (wifiMode == 1) {
                    // No local length check on this path; the device's verdict comes back through
                    // receiverMessage.
                    setStaParam(ssid, etWifiPassword.getText().toString());
                } else {
                    // WPA passphrases need at least 8 characters, so a 7-character entry is
                    // rejected before any system call; open and WEP networks skip this check.
                    if (cipher == WifiListActivity.SECURITY_PSK && etWifiPassword.getText().toString().length() < 8) {
                        showToastFailure(WifiConnectActivity.this, getString(R.string.wifi_password_too_short));
                    } else {
                        // The 30000 ms timeout limits the wait if neither a connect callback nor
                        // an auth-error callback arrives.
                        showCustomProgressDialog(getString(R.string.connect_to_device), 30000);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                //open wifi
                                if (!wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(true);
                                }

                                //let system open wifi and do other things
                                while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                }

                                // The connection in use before joining serves two purposes: it
                                // shows whether the target is already joined, and it gives the id
                                // stored in currentId.
                                final WifiInfo curConnection = wifiManager.getConnectionInfo();
                                currentId = curConnection.getNetworkId();
                                String currentSsid = curConnection.getSSID();
                                HikLog.debugLog(TAG, currentSsid + "=====" + ssid);
                                // getSSID returns the name wrapped in double quotes, so for ssid
                                // Cam01 the comparison is against "Cam01" with its quotes;
                                // COMPLETED means authentication has finished, not just
                                // association.
                                if (currentSsid.equals("\"" + ssid + "\"") && curConnection.getSupplicantState() == SupplicantState.COMPLETED) {
                                    // This code runs on the worker thread, so the dialog, toast
                                    // and finish calls are posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissCustomDialog();
                                            showToastSuccess(WifiConnectActivity.this, getString(R.string.wifi_already_connected));
                                            finish();
                                        }
                                    });
                                } else {
                                    String psd = etWifiPassword.getText().toString();
                                    WifiConfiguration config = createWifiInfo(ssid, psd, cipher);
                                    if (config != null) {
                                        int netId = wifiManager.addNetwork(config);
                                        // Passing true makes the system disable every other
                                        // configured network so that it tries only this one, which
                                        // is why currentId is re-enabled later.
                                        boolean enabled = wifiManager.enableNetwork(netId, true);
                                        HikLog.debugLog(TAG, "enable " + netId + " result is " + enabled);
                                    }
                                    // Arms onAuthError for this attempt.
                                    isConnecting = true;
                                }
                            }
                        }).start();
                    }
                }
                break;
            case R.id.tv_help:
                Intent helpIt = new Intent(this, FAQActivity.class);
                startActivity(helpIt);
                break;
        }
    }

    @Override
    public void onAuthError() {
        super.onAuthError();
        HikLog.debugLog(TAG, "wifi auth error");
        if (isConnecting) {
            // The return value of disableCertainNetwork decides the follow-up: false shows a
            // dialog that leads to the system Wi-Fi settings, and true closes the progress dialog
            // and shows a failure toast.
            if (!WifiManagerHelper.getInstance().disableCertainNetwork(ssid)) {
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
                ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
                ((TextView) v.findViewById(R.id.confirm_content)).setText(getString(R.string.dialog_content_connect_system_wifi));

                v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });
                v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        dismissCustomDialog();
                    }
                });
                showCustomDialog(v, R.style.CustomDialog, null, null, null, false);
            } else {
                dismissCustomDialog();
                showToastFailure(this, getString(R.string.wifi_connect_failed));
            }
            // One auth error ends the attempt; later errors are ignored until the login button is
            // pressed again.
            isConnecting = false;
        }
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        HikLog.debugLog(TAG, "wifi disconnected");
    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        HikLog.debugLog(TAG, "wifi connected");
        WifiInfo curConnection = wifiManager.getConnectionInfo();
        String currentSsid = curConnection.getSSID();
        HikLog.debugLog(TAG, currentSsid + "=====" + ssid);
        // This is the same test the worker thread uses: only a COMPLETED connection to the target
        // SSID counts, so joining some other network leaves the progress dialog up.
        if (currentSsid.equals("\"" + ssid + "\"") && curConnection.getSupplicantState() == SupplicantState.COMPLETED) {
            dismissCustomDialog();
            if (currentId != -1) {
                // false re-enables the previous network without disabling the target, which undoes
                // the disable-others effect of the earlier enableNetwork call.
                boolean result = wifiManager.enableNetwork(currentId, false);
                HikLog.debugLog(TAG, "onWifiConnected " + currentId + " " + result);
            }
            showToastSuccess(WifiConnectActivity.this, getString(R.string.wifi_already_connected));
            // The password is saved only after a completed connection, so a password that failed
            // is not prefilled on the next visit.
            PreferencesUtils.putString(this, ssid, etWifiPassword.getText().toString());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void receiverMessage(int msgID, String strJson) {
        // A nonzero rval in any subscribed message counts as failure, and such a reply is not
        // dispatched by its message id.
        if (AnalysicResult.getRval(strJson) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissCustomDialog();
                    showToastFailure(WifiConnectActivity.this, getString(R.string.setting_failure));
                }
            });
            return;
        }
        // Message 2 closes the screen and message 1552 asks the user to switch the device mode; no
        // other id, 1537 included, triggers an action here.
        int msgId = AnalysicResult.getMsgId(strJson);
        switch (msgId) {
            case 2:
                finish();
                break;
            case 1552:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChangeWifiDialog();
                    }
                });
                break;
        }
    }

    private void setStaParam(String ssid, String psd) {
        AmbaUtil.getInstance().sendRequestForSta(ssid, psd);
    }

    /**
     * Called only from the confirm button of showChangeWifiDialog.
     */
    private void setWifiMode() {
        AmbaUtil.getInstance().sendRequestForWifiMode("STA");
    }

    /**
     * Cancel leaves the device mode unchanged and closes this screen; confirm sends the mode
     * change and keeps the screen open for the next reply.
     */
    private void showChangeWifiDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) v.findViewById(R.id.confirm_content)).setText(R.string.wifi_change_sta_hint);

        v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
                finish();
            }
        });
        v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
                setWifiMode();
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
    }
}

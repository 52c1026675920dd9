/*
 * Lists nearby networks for the user to pick and sends each pick either to a direct join or to
 * WifiConnectActivity. Creation requires the GPS provider to be on; if it is off, the screen opens
 * location settings and closes. Otherwise it registers ScanReceiver, shows a progress dialog and
 * starts a scan through initData, and pull-to-refresh repeats that scan. Scan results rebuild the
 * shared data list that WifiAdapter renders: mode 1 keeps every network, and any other mode keeps
 * only PSK networks whose upper-cased SSID NetworkUtil accepts. currentSsid, set when a connection
 * completes, marks the joined row, and isAuthErrorDialogShowing stops scan results from closing
 * the auth error dialog.
 */
package com.hikvision.automobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.customview.PullableListView;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.tonicartos.widget.stickygridheaders.PullToRefreshLayout;
import com.tonicartos.widget.stickygridheaders.RefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiListActivity extends BaseActivity {
    public static final String TAG = WifiListActivity.class.getSimpleName();
    public static final String PARAM_WIFI_MODE = "wifiMode";
    /**
     * These values are returned by getSecurity and passed to WifiConnectActivity as the cipher
     * extra.
     */
    public static final int SECURITY_NONE = 1;
    public static final int SECURITY_WEP = 2;
    public static final int SECURITY_PSK = 3;

    private PullableListView wifiListView;
    private WifiAdapter wifiAdapter;
    /**
     * Holds the filtered scan results; ScanReceiver replaces its contents, and both the item click
     * handler and WifiAdapter read it by position.
     */
    private List<ScanResult> data = new ArrayList<>();
    private WifiManager manager;
    private PullToRefreshLayout refreshLayout;
    /**
     * Stored in the quoted form that getSSID returns; it stays empty until a completed connection
     * is seen, so no row is marked before then.
     */
    private String currentSsid = "";
    private int wifiMode = -1;
    private boolean isAuthErrorDialogShowing = false;
    /**
     * SSID of the last tapped row; onAuthError uses it to choose the network to disable.
     */
    private String ssid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        initTitleBar(getResources().getString(R.string.wifi_list));
        wifiMode = getIntent().getIntExtra(PARAM_WIFI_MODE, -1);
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showToastWarning(this, getString(R.string.open_gps_first));
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The list closes right away, so the user must open it again after turning location
            // on.
            startActivityForResult(intent, 0);
            finish();
        } else {
            manager = (WifiManager) getSystemService(WIFI_SERVICE);
            findView();
            registerWifiReceiver(new String[]{WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION}, new ScanReceiver());
            // After 30000 ms without scan results the dialog shows the list error text;
            // ScanReceiver dismisses the dialog when the first results arrive.
            showCustomProgressDialog(getString(R.string.wifi_list_scanning), 30000, false, getString(R.string.get_wifi_list_error));
            initData();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void findView() {
        wifiListView = (PullableListView) findViewById(R.id.lv_wifi);
        wifiAdapter = new WifiAdapter(this);
        wifiListView.setAdapter(wifiAdapter);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ssid = data.get(position).SSID;
                WifiConfiguration tempConfig = isExist(ssid);
                // On API 23 and later a network already saved on the phone is enabled by its id
                // with no password prompt; mode 1, older versions and unsaved networks go through
                // WifiConnectActivity instead.
                if (Build.VERSION.SDK_INT >= 23 && tempConfig != null && wifiMode != 1) {
                    showCustomProgressDialog(getString(R.string.connect_to_device), 30000);
                    // The join's outcome arrives later through onWifiConnected or onAuthError, not
                    // through this return value.
                    boolean enabled = wifiManager.enableNetwork(tempConfig.networkId, true);
                    HikLog.debugLog("WifiConnectActivity", "Android M enabled " + enabled);
                } else {
                    Intent intent = new Intent(WifiListActivity.this, WifiConnectActivity.class);
                    intent.putExtra(WifiConnectActivity.PARAM_SSID, ssid);
                    intent.putExtra(WifiConnectActivity.PARAM_CIPHER, getSecurity(data.get(position)));
                    intent.putExtra(WifiConnectActivity.PARAM_WIFI_MODE, wifiMode);
                    startActivity(intent);
                }
            }
        });
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        // Only pull-down refresh is enabled, and each pull starts a new scan.
        wifiListView.setCanPullUp(false);
        refreshLayout.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                initData();
            }
        });
    }

    /**
     * Runs on the calling thread: it turns Wi-Fi on if needed, polls every 100 ms until the state
     * leaves ENABLING, then requests a scan whose results reach ScanReceiver.
     */
    private void initData() {
        //open wifi
        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }

        //let system open wifi and do other things
        while (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        manager.startScan();
    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        WifiInfo curConnection = manager.getConnectionInfo();
        // The mark moves only on a COMPLETED supplicant state, so while a network is still
        // authenticating the previous SSID stays marked.
        if (curConnection.getSupplicantState() == SupplicantState.COMPLETED) {
            currentSsid = curConnection.getSSID();
        }
        wifiAdapter.notifyDataSetChanged();
        // Outside mode 1, joining a network that NetworkUtil recognises as the device's closes the
        // list.
        if (NetworkUtil.isDeviceWifiConnected(this) && wifiMode != 1) {
            finish();
        }
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
    }

    @Override
    public void onAuthError() {
        super.onAuthError();
        HikLog.debugLog("WifiConnectActivity", "wifi auth error");
        if (!WifiManagerHelper.getInstance().disableCertainNetwork(ssid)) {
            // This flag is set before the dialog is shown, so a scan arriving while the dialog is
            // open skips dismissCustomDialog; both buttons clear the flag.
            isAuthErrorDialogShowing = true;
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
            ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
            ((TextView) v.findViewById(R.id.confirm_content)).setText(getString(R.string.dialog_content_connect_system_wifi));

            v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAuthErrorDialogShowing = false;
                    dismissCustomDialog();
                }
            });
            v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isAuthErrorDialogShowing = false;
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    dismissCustomDialog();
                }
            });
            showCustomDialog(v, R.style.CustomDialog, null, null, null, false);
        } else {
            dismissCustomDialog();
            showToastFailure(this, getString(R.string.wifi_connect_failed));
        }
    }

    private class ScanReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HikLog.debugLog(TAG, action);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                //keep the auth error dialog open if it is showing
                if (!isAuthErrorDialogShowing) {
                    dismissCustomDialog();
                }
                refreshLayout.refreshFinish(0);
                // Each scan replaces the list rather than adding to it, so networks missing from
                // the latest scan disappear from the screen.
                List<ScanResult> allData = manager.getScanResults();
                data.clear();
                for (ScanResult result : allData) {
                    // In other modes the SSID is upper-cased before the device check, so "cam01"
                    // is tested as "CAM01"; WEP and open networks are dropped.
                    if (wifiMode == 1) {
                        data.add(result);
                    } else if (getSecurity(result) == SECURITY_PSK && NetworkUtil.isDeviceWifiSSID(result.SSID.toUpperCase(Locale.US))) {
                        data.add(result);
                    }
                }
                wifiAdapter.notifyDataSetChanged();
            }
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    onWifiDisconnected();
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    onWifiConnected();
                }
            }
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // A missing error extra reads as -1, which never equals ERROR_AUTHENTICATING, so
                // ordinary supplicant state changes do nothing here.
                int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                    onAuthError();
                }
            }
        }
    }

    /**
     * Keeps the two row views on each recycled row so that getView needs no repeated findViewById.
     */
    static class ViewHolder {
        ImageView ivChosen;
        TextView tvWifiName;
    }

    public class WifiAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private WifiAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the ScanResult; callers read from data directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_wifi_list, null);
                holder.ivChosen = (ImageView) convertView.findViewById(R.id.iv_chosen);
                holder.tvWifiName = (TextView) convertView.findViewById(R.id.tv_wifi_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ScanResult result = data.get(position);
            // currentSsid keeps the quoted form, so quotes are added here: for SSID Cam01 the row
            // is marked when currentSsid is "Cam01" with its quotes.
            if (currentSsid.equals("\"" + result.SSID + "\"")) {
                holder.ivChosen.setVisibility(View.VISIBLE);
            } else {
                holder.ivChosen.setVisibility(View.INVISIBLE);
            }
            holder.tvWifiName.setText(result.SSID);
            return convertView;
        }
    }

    /**
     * Checks the capability string for WEP first, then PSK: "[WPA2-PSK-CCMP][ESS]" gives
     * SECURITY_PSK, "[ESS]" gives SECURITY_NONE, and a string matching neither, such as an EAP
     * network's, also gives SECURITY_NONE.
     */
    public static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }
}

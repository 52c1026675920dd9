/*
 * Turns system Wi-Fi and connectivity broadcasts into calls on four optional listener slots. setup
 * registers the receiver for five actions with the given context and keeps that context for
 * cleanup. onReceive checks the action and sends Wi-Fi on/off, Wi-Fi connect/disconnect,
 * authentication errors and connected mobile or Wi-Fi networks to the matching listener. Each slot
 * holds one listener, a setter replaces any earlier one, and a null slot just drops that event.
 * Subclasses can override the protected handlers to change how one event type is treated.
 */
package com.hikvision.automobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

/**
 * broadcast. used to listen network status.
 */
public class NetworkConnectReceiver extends BroadcastReceiver {

    /**
     * Context used for registration; it stays null if setup was never called with a non-null
     * context, and then cleanup does nothing.
     */
    private Context mContext = null;
    private WifiChangedListener mWifiChangedListener = null;
    private WifiNetworkChangedListener mWifiNetworkChangedListener = null;
    /**
     * Receives the Wi-Fi connect and disconnect calls as well as authentication errors, because
     * its interface extends WifiNetworkChangedListener.
     */
    private WifiAuthCallback mWifiAuthCallback = null;
    private NetworkConnectListener mNetworkConnectListener = null;

    /**
     * register receiver.
     * @param context
     */
    public void setup(Context context) {
        if (context != null) {
            mContext = context;

            IntentFilter filter = new IntentFilter();

            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // The receiver stays registered until cleanup is called, so the caller must pair setup
            // with cleanup.
            context.registerReceiver(this, filter);
        }
    }

    /**
     * cancellation receiver.
     */
    public void cleanup() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
        }
    }

    /**
     * set listener listen network connect status.
     * @param networkConnectListener
     */
    public void setNetworkConnectListener(NetworkConnectListener networkConnectListener) {
        mNetworkConnectListener = networkConnectListener;
    }

    /**
     * set listener listen wifi changes.
     * @param wifiChangedListener
     */
    public void setWifiChangedListener(WifiChangedListener wifiChangedListener) {
        mWifiChangedListener = wifiChangedListener;
    }

    /**
     * set listener listen wifi authorization.
     * @param wifiConnectListener
     */
    public void setWifiConnectListener(WifiAuthCallback wifiConnectListener) {
        mWifiAuthCallback = wifiConnectListener;
    }

    /**
     * set listener listen wifi connect status.
     * @param wifiNetworkChangedListener
     */
    public void setWifiNetworkChangedListener(
            WifiNetworkChangedListener wifiNetworkChangedListener) {
        mWifiNetworkChangedListener = wifiNetworkChangedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action checks are separate ifs, but each broadcast carries exactly one action, so at
        // most one branch runs.
        String action = intent.getAction();

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra yields -1, which matches neither handled state, so no callback
            // fires; the enabling and disabling states in between are also ignored.
            onWifiStateChangedAction(intent.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            -1));
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Parcelable obj = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The instanceof check also filters out a missing extra, because null is never an
            // instance.
            if (obj instanceof NetworkInfo) {
                onWifiNetworkStateChangedAction((NetworkInfo) obj);
            }
        }

        if (WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)) {
        }

        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            Parcelable obj = intent.getParcelableExtra(
                    WifiManager.EXTRA_SUPPLICANT_CONNECTED);
            if (obj instanceof SupplicantState) {
                SupplicantState state = ((SupplicantState) obj);
            }

            // Reads the error code on every supplicant state change; when the extra is absent, the
            // default -1 reaches onWifiSupplicantError and triggers nothing.
            onWifiSupplicantError(intent.getIntExtra(
                            WifiManager.EXTRA_SUPPLICANT_ERROR,
                            -1));
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Parcelable obj = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Skips the broadcast when no connect listener is set or the info extra is missing;
            // disconnects are never reported through this listener.
            if (obj instanceof NetworkInfo && mNetworkConnectListener != null) {
                NetworkInfo networkInfo = ((NetworkInfo) obj);
                if (networkInfo.isConnected()) {
                    // Only mobile and Wi-Fi types are reported; other network types fall through
                    // to the default and are dropped.
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            mNetworkConnectListener.onMobileConnected(networkInfo);
                            break;

                        case ConnectivityManager.TYPE_WIFI:
                            mNetworkConnectListener.onWifiConnected(networkInfo);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    protected void onWifiStateChangedAction(int wifiState) {
        if (mWifiChangedListener != null) {
            // DISABLED maps to onWifiClosed and ENABLED to onWifiOpened; the transition states are
            // ignored.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    mWifiChangedListener.onWifiClosed();
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    mWifiChangedListener.onWifiOpened();
                    break;

                default:
                    break;
            }
        }
    }

    protected void onWifiNetworkStateChangedAction(NetworkInfo networkInfo) {
        if (networkInfo != null) {
            // Only the final CONNECTED and DISCONNECTED states are reported, and states such as
            // CONNECTING, DISCONNECTING, SUSPENDED and UNKNOWN are dropped. If the same object is
            // set as both the network listener and the auth callback, it receives each call twice.
            switch (networkInfo.getState()){
                case CONNECTED:
                    if (mWifiNetworkChangedListener != null) {
                        mWifiNetworkChangedListener.onWifiConnected(networkInfo);
                    }

                    if (mWifiAuthCallback != null) {
                        mWifiAuthCallback.onWifiConnected(networkInfo);
                    }
                    break;

                case DISCONNECTED:
                    if (mWifiNetworkChangedListener != null) {
                        mWifiNetworkChangedListener.onWifiDisconnected(networkInfo);
                    }

                    if (mWifiAuthCallback != null) {
                        mWifiAuthCallback.onWifiDisconnected(networkInfo);
                    }
                    break;

                default:
                    break;
            }


            switch (networkInfo.getDetailedState()) {
                default:
                    break;
            }
        }
    }

    /**
     * impl this function to listen wifi authorization error.
     * @param supplicantError
     */
    protected void onWifiSupplicantError(int supplicantError) {
        if (mWifiAuthCallback != null) {
            // Only ERROR_AUTHENTICATING is reported, as a call without arguments; the error code
            // itself is not passed on.
            switch (supplicantError) {
                case WifiManager.ERROR_AUTHENTICATING:
                    mWifiAuthCallback.onWifiAuthError();
                    break;

                default:
                    break;
            }
        }
    }

    protected void onConnectivityAction() {
    }

    /**
     * Called only for networks that a connectivity broadcast reports as connected.
     */
    public interface NetworkConnectListener {

        /**
         * impl this to listen connect to wifi.
         * @param networkInfo
         */
        void onWifiConnected(NetworkInfo networkInfo);

        /**
         * impl this to listen connect to mobile.
         * @param networkInfo
         */
        void onMobileConnected(NetworkInfo networkInfo);
    }

    /**
     * Driven by the Wi-Fi radio state, not by whether a network is joined.
     */
    public interface WifiChangedListener {

        /**
         * impl this to listen wifi open.
         */
        void onWifiOpened();

        /**
         * impl this to listen wifi close.
         */
        void onWifiClosed();
    }

    public interface WifiNetworkChangedListener {

        /**
         * impl this to listen wifi connected.
         * @param networkInfo
         */
        void onWifiConnected(NetworkInfo networkInfo);

        /**
         * impl this to listen wifi disconnected.
         * @param networkInfo
         */
        void onWifiDisconnected(NetworkInfo networkInfo);
    }

    /**
     * Set through setWifiConnectListener; besides authentication errors, it also gets the connect
     * and disconnect calls from the network-state broadcast.
     */
    public interface WifiAuthCallback extends WifiNetworkChangedListener {

        /**
         * impl this to listen wifi error.
         */
        void onWifiAuthError();
    }
}

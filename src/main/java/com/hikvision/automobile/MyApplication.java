/*
 * Keeps the single application object in a static field when it is created, so other code can
 * reach it and its context through the static getters. It also prepares the Wi-Fi helper and
 * reports every connectivity broadcast to NetStateMonitor as either connected or disconnected.
 * Finally, it holds the firmware name, version and language last passed to setFirmInfo, each of
 * which starts as an empty string.
 */
package com.hikvision.automobile;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hikvision.automobile.listener.NetStateMonitor;
import com.hikvision.automobile.utils.WifiManagerHelper;

/**
 * The application: the app-wide context and the connected device's firmware info.
 */
public class MyApplication extends Application {

    private static MyApplication sInstance;

    private String mFirmName = "";
    private String mFirmVersion = "";
    private String mFirmLanguage = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate so getInstance and getAppContext work from the setup call onward;
        // before onCreate runs, getInstance returns null and getAppContext throws a
        // NullPointerException.
        sInstance = this;
        // WifiManagerHelper.getInstance() throws until setup() has run.
        WifiManagerHelper.setup(this);
        // NetStateMonitor is told when a network connects or drops.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the active network when the broadcast arrives instead of using the
                // intent's extras; no active network (null) counts as disconnected, and so does
                // one that exists but is not connected.
                NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    NetStateMonitor.getInstance().notifyConnected();
                } else {
                    NetStateMonitor.getInstance().notifyDisConnected();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public void setFirmInfo(String firmName, String version, String language) {
        // Each null argument becomes an empty string, so the three getters never return null.
        mFirmName = firmName == null ? "" : firmName;
        mFirmVersion = version == null ? "" : version;
        mFirmLanguage = language == null ? "" : language;
    }

    public String getmFirmName() {
        return mFirmName;
    }

    public String getmFirmVersion() {
        return mFirmVersion;
    }

    public String getmFirmLanguage() {
        return mFirmLanguage;
    }
}

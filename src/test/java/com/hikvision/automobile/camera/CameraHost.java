package com.hikvision.automobile.camera;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.fragment.CameraFragment;
import com.hikvision.automobile.utils.AmbaUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the Camera tab tests share. */
final class CameraHost {
    private static MainActivity sMain;

    /** In the camera page of the MainActivity opened last. */
    static View view(int id) {
        return camera().getView().findViewById(id);
    }

    private static Fragment camera() {
        for (Fragment f : sMain.getSupportFragmentManager().getFragments()) {
            if (f instanceof CameraFragment) {
                return f;
            }
        }
        throw new AssertionError("no camera page");
    }

    /** The Player port the camera page took for its preview. */
    static int playerPort() throws Exception {
        Field port = CameraFragment.class.getDeclaredField("portID");
        port.setAccessible(true);
        return port.getInt(camera());
    }

    static boolean shown(int id) {
        return view(id).isShown();
    }

    static boolean dialogShown() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    static boolean toasted(int text) {
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
    }

    static void click(int id) {
        assertTrue(view(id).performClick());
    }

    /** Ends the session; closes the dialogs, whose timers would fire in a later test. */
    static void end() {
        AmbaUtil.getInstance().endClient();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    /** AppStart.launch() and the end of its handshake: the reply to 3 read, the connect dialog closed. */
    static MainActivity launch() throws Exception {
        sMain = AppStart.launch();
        TestHost.idleUntil(() -> !dialogShown(), 10000);
        return sMain;
    }

    /** The app started while the phone is on a home Wi-Fi. */
    static MainActivity launchOffDashcam() throws Exception {
        TestHost.startServers();
        TestHost.joinDashcamWifi();
        setWifi("HomeNet", "192.168.1.20");
        return open();
    }

    static MainActivity open() {
        return sMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The phone on Wi-Fi ssid, told to the app by the sticky broadcast a phone sends. */
    static void setWifi(String ssid, String ip) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
    }

    /** The next screen started (permission prompts skipped), or null. */
    static Intent started(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    static String screen(Activity activity) {
        Intent next = started(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    private CameraHost() {
    }
}

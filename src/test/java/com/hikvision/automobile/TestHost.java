package com.hikvision.automobile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.PopupWindow;

import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Dashcam;
import standin.Platform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for tests and the start: stand-ins on loopback, the phone on the dashcam's Wi-Fi, looper idling. */
public final class TestHost {
    /** The build folder (target/ unless -Dbuild.dir names another). */
    public static final String DIR = System.getProperty("build.dir", "target");
    public static Dashcam dashcam;
    public static Platform platform;

    /** Starts a fresh stand-in dashcam (new card) and, once, the platform; writes config.txt for the platform. */
    public static void startServers() throws Exception {
        AmbaUtil.getInstance().endClient();
        freshProcess();
        stopDashcam();
        File root = new File(DIR, "host");
        deleteAll(new File(root, "dashcam"));
        dashcam = new Dashcam(new File(root, "dashcam"), "127.0.0.1");
        dashcam.start();
        System.getProperties().put("standin.dashcam", dashcam);
        if (platform == null || System.getProperties().get("standin.platform") != platform) {
            stopOther("standin.platform", platform);
            platform = new Platform(new File(DIR, "platform.jks"), new File(root, "platform"));
            platform.start();
            System.getProperties().put("standin.platform", platform);
        }
        new File(Config.EXTERNAL_PATH).mkdirs();
        java.nio.file.Files.write(new File(Config.EXTERNAL_CONFIG_PATH).toPath(), "127.0.0.1".getBytes());
    }

    /** What a new app process has: no singleton bound to an earlier test's screens, no device activated. */
    public static void freshProcess() throws Exception {
        FirmWareUtil.clearInstance();
        Field helper = Class.forName(WifiManagerHelper.class.getName() + "$WifiConnectHelperHolder")
                .getDeclaredField("sWifiConnectHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        WifiManagerHelper.setup(RuntimeEnvironment.getApplication());
        MainActivity.DEVICE_ACTIVATED = false;
        Constant.PACKAGE_FORMAT = "";
    }

    /** Stops the stand-in dashcam on the ports, whichever test sandbox started it. */
    public static void stopDashcam() throws Exception {
        stopOther("standin.dashcam", null);
        for (int port : new int[]{7878, 80, 554}) {
            // a listener closed while its thread is in accept() lets go of the port a moment later
            for (int i = 0; ; i++) {
                try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
                    break;
                } catch (IOException e) {
                    if (i == 250) {
                        throw e;
                    }
                    Thread.sleep(20);
                }
            }
        }
    }

    /** Stops the stand-in that another test sandbox (another class loader) left on the ports. */
    private static void stopOther(String key, Object mine) throws Exception {
        Object other = System.getProperties().get(key);
        if (other != null && other != mine) {
            other.getClass().getMethod("stop").invoke(other);
        }
    }

    /** Makes the phone look joined to the dashcam's Wi-Fi, with every permission granted. */
    public static void joinDashcamWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(Config.WIFI_PRE_LIST[0] + "_TEST");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, its clock kept in step with real time, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps view id of the dialog, as a user can only while it is showing. */
    public static void tap(Dialog d, int id) {
        assertTrue("the dialog is not showing", d != null && d.isShowing());
        d.findViewById(id).performClick();
    }

    /** Taps view id of the popup, as a user can only while it is showing. */
    public static void tap(PopupWindow p, int id) {
        assertTrue("the popup is not showing", p != null && p.isShowing());
        p.getContentView().findViewById(id).performClick();
    }

    /** True once the dashcam got a request with this msg_id. */
    public static boolean received(int msgId) {
        for (String r : dashcam.requests()) {
            if (r.contains("\"msg_id\":" + msgId + ",") || r.contains("\"msg_id\":" + msgId + "}")) {
                return true;
            }
        }
        return false;
    }

    public static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    private TestHost() {
    }
}

package com.hikvision.automobile.session;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.ParamsMultiInputActivity;
import com.hikvision.automobile.activity.SplashActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import standin.Dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device-session jobs of MainActivity (the heartbeat's are in HeartbeatTest) against the stand-in
 * dashcam; the helpers at the end are shared with HeartbeatTest and SessionRulesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

    @After
    public void tearDown() {
        AmbaUtil.getInstance().endClient();
    }

    /** The phone joins the dashcam's Wi-Fi while MainActivity is open; the app connects by itself. */
    @Test
    public void connectsWhenPhoneJoinsDashcamWifi() throws Exception {
        startServers();
        // The sticky state the Wi-Fi receiver gets on registering: not connected (the app swallows this first one).
        wifiState(NetworkInfo.State.DISCONNECTED);
        MainActivity main = open();
        assertTrue(main.findViewById(R.id.rl_not_connected).isShown());
        assertFalse(TestHost.received(257));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();

        TestHost.joinDashcamWifi();
        wifiState(NetworkInfo.State.CONNECTED);
        assertEquals(main.getString(R.string.connect_to_device), dialogText(R.id.tv_progress_msg));
        TestHost.idleUntil(() -> TestHost.received(3) && dialogText(R.id.tv_progress_msg) == null, 15000);
        // the album was the open tab: its first tab (event clips) loads the dashcam's list
        TestHost.idleUntil(() -> TestHost.received(1289), 5000);
        tabs.getTabAt(0).select();
        TestHost.idleUntil(() -> main.findViewById(R.id.rl_connected).isShown(), 5000);
        assertEquals(Config.WIFI_PRE_LIST[0] + "_TEST", PreferencesUtils.getString(main, "last_wifi", ""));
        assertTrue(main.findViewById(R.id.camera_play).isShown());
        assertEquals("1080P@30fps", ((TextView) main.findViewById(R.id.tv_video_info)).getText().toString());
        assertFalse(main.findViewById(R.id.iv_sd_status).isShown());
        assertEquals(R.drawable.btn_sound_bg, drawableOf(main, R.id.btn_voice_preview));
        assertTrue(main.findViewById(R.id.btn_capture).isEnabled());
        // 11 was answered: the firmware info is kept for the next start.
        assertEquals("DC100-F1", main.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE)
                .getString("firmName", ""));
        // every request after 257 carries the token the dashcam gave
        String last = TestHost.dashcam.requests().get(TestHost.dashcam.requests().size() - 1);
        assertTrue(last, last.contains("\"token\":" + TestHost.dashcam.token()));
    }

    /** No dashcam listens, the connect-failed dialog offers a retry, the retry connects. */
    @Test
    public void connectFailureOffersRetry() throws Exception {
        startServers();
        TestHost.dashcam.stop();
        TestHost.joinDashcamWifi();
        MainActivity main = open();
        awaitDialog(R.id.confirm_content, main.getString(R.string.connect_failed), 15000);

        restartDashcam();
        TestHost.tap(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        assertEquals(main.getString(R.string.connect_to_device), dialogText(R.id.tv_progress_msg));
        TestHost.idleUntil(() -> TestHost.received(3) && dialogText(R.id.tv_progress_msg) == null, 15000);
        assertTrue(main.findViewById(R.id.rl_connected).isShown());
        assertTrue(AmbaUtil.getInstance().isClientEnable());
    }

    /** The dashcam's notifications change the camera tab; a shutdown ends the session. */
    @Test
    public void deviceNotificationsUpdateCameraTab() throws Exception {
        MainActivity main = launch();
        View capture = main.findViewById(R.id.btn_capture);
        View sdIcon = main.findViewById(R.id.iv_sd_status);
        notifyAndWait("SD_rm", null, () -> main.getString(R.string.sd_remove).equals(ShadowToast.getTextOfLatestToast())
                && !capture.isEnabled());
        assertTrue(sdIcon.isShown());
        notifyAndWait("SD_insert", null, () -> main.getString(R.string.sd_insert).equals(
                ShadowToast.getTextOfLatestToast()) && capture.isEnabled());
        assertFalse(sdIcon.isShown());
        notifyAndWait("SD_err", null, () -> main.getString(R.string.sd_error).equals(ShadowToast.getTextOfLatestToast())
                && !capture.isEnabled());
        assertTrue(sdIcon.isShown());

        TextView resolution = (TextView) main.findViewById(R.id.tv_video_info);
        notifyAndWait("RES_CHG", "1280x720 30P 16:9", () -> "720P@30fps".equals(resolution.getText().toString()));
        notifyAndWait("AUDIO_SWITCH", "off",
                () -> drawableOf(main, R.id.btn_voice_preview) == R.drawable.btn_silence_bg);

        // a second camera plugged in while the preview runs: the preview stops; the next one offers channel 2
        View play = main.findViewById(R.id.camera_play);
        play.performClick();
        TestHost.idleUntil(() -> !play.isShown(), 3000);
        notifyAndWait("camera", "tvi_in", play::isShown);
        play.performClick();
        TestHost.idleUntil(() -> main.findViewById(R.id.btn_switch_channel).isShown(), 3000);

        notifyAndWait("disconnect_shutdown", null, () -> main.findViewById(R.id.rl_not_connected).isShown());
        TestHost.idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 3000);
        assertTrue(broadcastSent("disconnect_shutdown"));
    }

    /** A dashcam that is not activated stops the handshake and sends the user to the Wi-Fi password screen. */
    @Test
    public void notActivatedDashcamLeadsToWifiPasswordScreen() throws Exception {
        startServers();
        TestHost.dashcam.setSetting("session.dev_active_status", "Nonactivated");
        TestHost.joinDashcamWifi();
        MainActivity main = open();
        awaitDialog(R.id.confirm_content, main.getString(R.string.modify_wifi_password), 10000);
        assertFalse(MainActivity.DEVICE_ACTIVATED);
        assertFalse("the chain stops before 11", TestHost.received(11));

        TestHost.tap(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ParamsMultiInputActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("set_wifi_ap", next.getStringExtra("setting_param"));
        assertNull(dialogText(R.id.confirm_content));
    }

    /** The first Back warns, a second one within 2 s forgets the dashcam's network, ends the session and exits. */
    @Test
    public void secondBackExits() throws Exception {
        MainActivity main = launch();
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + Config.WIFI_PRE_LIST[0] + "_TEST\"";
        int id = wm.addNetwork(saved);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setNetworkId(id);
        shadowOf(wm).setConnectionInfo(info);

        main.onBackPressed();
        assertEquals(main.getString(R.string.click_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertEquals(1, wm.getConfiguredNetworks().size());

        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            main.onBackPressed();
        } catch (SecurityException expected) {
            // System.exit stopped here
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
        assertTrue(main.isFinishing());
        assertTrue("the dashcam's network is forgotten", wm.getConfiguredNetworks().isEmpty());
        TestHost.idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 3000);
    }

    // ---------------------------------------------------------------- helpers shared with SessionRulesTest

    static MainActivity launch() throws Exception {
        return AppStart.launch();
    }

    /** Splash -> MainActivity as AppStart.launch() does, without waiting for the connection. */
    static MainActivity open() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1500);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    static void startServers() throws Exception {
        TestHost.startServers();
    }

    /** A fresh stand-in dashcam on the same ports, in place of a stopped one. */
    static Dashcam restartDashcam() throws Exception {
        TestHost.stopDashcam();
        TestHost.dashcam = new Dashcam(new File(TestHost.DIR, "host/dashcam"), Config.DEVICE_IP);
        TestHost.dashcam.start();
        System.getProperties().put("standin.dashcam", TestHost.dashcam);
        return TestHost.dashcam;
    }

    /** Waits until nothing listens on the port. */
    static void awaitPortFree(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress(Config.DEVICE_IP, port));
                return;
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
    }

    static void awaitDialog(int id, String text, long ms) {
        TestHost.idleUntil(() -> text.equals(dialogText(id)), ms);
    }

    /** The text of a view in the dialog on screen, or null when none is showing. */
    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() ? null : d.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    static boolean broadcastSent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Sets the stand-in dashcam's clock as another client of its command channel would (msg 2, date_time). */
    static void setDashcamClock(long millis) throws IOException {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
        try (Socket s = new Socket(Config.DEVICE_IP, 7878)) {
            s.getOutputStream().write(("{\"msg_id\":2,\"type\":\"date_time\",\"param\":\"" + time + "\"}")
                    .getBytes(StandardCharsets.US_ASCII));
            s.getInputStream().read(new byte[256]);
        }
    }

    static int count(Dashcam dashcam, String part) {
        int n = 0;
        for (String r : dashcam.requests()) {
            if (r.contains(part)) {
                n++;
            }
        }
        return n;
    }

    /** The app's msg 2 date_time requests (they carry the token; setDashcamClock's do not). */
    static int clockSyncs() {
        int n = 0;
        for (String r : TestHost.dashcam.requests()) {
            if (r.contains("\"msg_id\":2,") && r.contains("\"token\"") && r.contains("date_time")) {
                n++;
            }
        }
        return n;
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper for ms of real time (replies from the socket threads come in meanwhile). */
    static void idleRealtime(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        TestHost.idleUntil(() -> System.nanoTime() > end, ms + 1000);
    }

    private static void notifyAndWait(String type, String param, java.util.function.BooleanSupplier shown) {
        TestHost.dashcam.notify(type, param);
        TestHost.idleUntil(shown, 3000);
    }

    private static int drawableOf(MainActivity main, int id) {
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The Wi-Fi state broadcast the system keeps sticky. */
    private static void wifiState(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives MainActivity against a device on the command port and checks how the app reacts to error
 * replies, SD card states, activation state and network changes. Some tests start the shared
 * dashcam with chosen settings, while others go through openOnRawDevice, which stops that dashcam
 * and binds a RawDevice to port 7878 that answers only the msg_ids it was given replies for.
 * RawDevice records every msg_id it reads, so a test can assert that a request was never sent
 * after a failure. tearDown ends the app's client and, when a RawDevice was used, closes it and
 * waits until port 7878 is free, so the next test can bind it.
 */
package com.hikvision.automobile.session;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.receiver.NetworkConnectReceiver;
import com.hikvision.automobile.utils.AmbaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.hikvision.automobile.session.DeviceSessionTest.awaitDialog;
import static com.hikvision.automobile.session.DeviceSessionTest.awaitPortFree;
import static com.hikvision.automobile.session.DeviceSessionTest.broadcastSent;
import static com.hikvision.automobile.session.DeviceSessionTest.dialogText;
import static com.hikvision.automobile.session.DeviceSessionTest.idleRealtime;
import static com.hikvision.automobile.session.DeviceSessionTest.launch;
import static com.hikvision.automobile.session.DeviceSessionTest.open;
import static com.hikvision.automobile.session.DeviceSessionTest.startServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the device session rests on: error replies, SD states, clock-sync limits, new firmware. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * Set only by openOnRawDevice; it stays null in tests that use the shared dashcam, and
     * tearDown relies on that to skip the close.
     */
    private RawDevice mDevice;

    @After
    public void tearDown() throws Exception {
        AmbaUtil.getInstance().endClient();
        if (mDevice != null) {
            mDevice.close();
            // Without this wait, the next test's bind to 7878 can fail while the port is still
            // held.
            awaitPortFree(7878);
        }
    }

    /** A connectivity change tells the connect listener the kind of network joined. */
    @Test
    public void connectivityChangeReachesConnectListener() {
        // Collects each callback in order, so the final equality check also fails on a second or
        // wrong callback.
        List<String> heard = new ArrayList<>();
        NetworkConnectReceiver receiver = new NetworkConnectReceiver();
        receiver.setNetworkConnectListener(new NetworkConnectReceiver.NetworkConnectListener() {
            @Override
            public void onWifiConnected(NetworkInfo networkInfo) {
                heard.add("wifi");
            }

            @Override
            public void onMobileConnected(NetworkInfo networkInfo) {
                heard.add("mobile");
            }
        });
        // The broadcast is sent between setup and cleanup, and it is delivered by idling the main
        // looper before cleanup runs.
        receiver.setup(RuntimeEnvironment.getApplication());
        // A connected mobile NetworkInfo goes into the intent both as the info extra and as the
        // type extra, so only onMobileConnected should be heard.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));
        // Robolectric delivers the broadcast on the main looper, so the list stays empty until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        receiver.cleanup();
        assertEquals(Collections.singletonList("mobile"), heard);
    }

    /** A 257 reply with an error is a failed connect; Cancel gives the device up. */
    @Test
    public void tokenErrorShowsConnectFailedAndCancelDisconnects() throws Exception {
        // The 257 reply carries rval -4, so the connect fails at its first step.
        MainActivity main = openOnRawDevice(reply(257, "\"rval\":-4"));
        awaitDialog(R.id.confirm_content, main.getString(R.string.connect_failed), 10000);
        TestHost.tap(ShadowDialog.getLatestDialog(), R.id.dialog_cancel);
        // The not-connected view and the disabled client are each awaited, because neither is
        // immediate after the tap.
        TestHost.idleUntil(() -> main.findViewById(R.id.rl_not_connected).isShown(), 3000);
        TestHost.idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 3000);
        assertTrue(broadcastSent("disconnect_shutdown"));
        // No 1556 request was ever read, so nothing after the failed 257 went out.
        assertFalse(mDevice.requests.contains(1556));
    }

    /** 1556 failing counts as activated; 11 failing shows its reason and stops the chain; version "null" is ignored. */
    @Test
    public void errorRepliesShowReasonAndStopChain() throws Exception {
        // The protocol version is preset so that the "null" version in the 257 reply can be seen
        // to leave it unchanged.
        Constant.PROTOCOL_VERSION = "v1.0.9";
        // 257 succeeds with version "null", 1556 fails with -1 and 11 fails with -28; 1280 is
        // given no reply and is only checked for absence.
        MainActivity main = openOnRawDevice(reply(257, "\"rval\":0,\"param\":5,\"version\":\"null\""),
                reply(1556, "\"rval\":-1"), reply(11, "\"rval\":-28"));
        String reason = main.getString(R.string.error_device_not_activated);
        // For the -28 reply to 11, the toast is expected to carry the not-activated reason.
        TestHost.idleUntil(() -> reason.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // 1556 failed, yet the device is still taken as activated.
        assertTrue(MainActivity.DEVICE_ACTIVATED);
        assertEquals("v1.0.9", Constant.PROTOCOL_VERSION);
        // 300 ms of real time gives a 1280 request the chance to arrive, so its absence below
        // means something.
        idleRealtime(300);
        assertFalse("no 1280 after a failed 11", mDevice.requests.contains(1280));
    }

    /** Reply 100 -1/-1 (no card) and -2/-2 (card too small) each give their dialog; no card also locks the camera. */
    @Test
    public void sdStatesAtConnect() throws Exception {
        startServers();
        // "no card" makes the dashcam report no SD card, which the app is expected to show as the
        // -1/-1 state.
        TestHost.dashcam.setSetting("sd_card_status", "no card");
        TestHost.joinDashcamWifi();
        // SD_STATUS is cleared first, so the wait below passes only once this connect has set it.
        Constant.SD_STATUS = "";
        MainActivity main = open();
        // reply 3 sets the SD state the camera shows; the dialog came with reply 100 before it
        TestHost.idleUntil(() -> "no card".equals(Constant.SD_STATUS), 10000);
        assertEquals(main.getString(R.string.sd_not_found), dialogText(R.id.confirm_title));
        assertFalse(main.findViewById(R.id.btn_capture).isEnabled());
        assertTrue(main.findViewById(R.id.iv_sd_status).isShown());

        // The client and the dashcam are both shut down so the second half can bind a RawDevice to
        // the same port.
        AmbaUtil.getInstance().endClient();
        TestHost.dashcam.stop();
        // Each step up to 1280 succeeds, so the app reaches request 100; total and free space of
        // -2 pick the too-small dialog.
        MainActivity second = openOnRawDevice(reply(257, "\"rval\":0,\"param\":5"),
                reply(1556, "\"rval\":0,\"param\":\"Activated\""),
                reply(11, "\"rval\":0,\"camera_type\":\"DC100-F1\",\"firm_ver\":\"V1.0.0\""),
                reply(1280, "\"rval\":0,\"listing\":[{\"path\":\"/SD0/NORMAL\",\"type\":\"normal\"}]"),
                reply(100, "\"rval\":0,\"total_space\":-2,\"free_space\":-2"));
        awaitDialog(R.id.confirm_title, second.getString(R.string.sd_too_small), 10000);
    }

    /** Not activated, Cancel: the camera's buttons stay off and settings say why. */
    @Test
    public void notActivatedCancelLocksCamera() throws Exception {
        startServers();
        // "Nonactivated" makes the dashcam report an unactivated device, so the app raises the
        // dialog below.
        TestHost.dashcam.setSetting("session.dev_active_status", "Nonactivated");
        TestHost.joinDashcamWifi();
        MainActivity main = open();
        awaitDialog(R.id.confirm_content, main.getString(R.string.modify_wifi_password), 10000);
        TestHost.tap(ShadowDialog.getLatestDialog(), R.id.dialog_cancel);
        assertFalse(main.findViewById(R.id.btn_capture).isEnabled());
        assertFalse(main.findViewById(R.id.btn_voice_preview).isShown());
        assertFalse(main.findViewById(R.id.iv_sd_status).isShown());
        // With the device not activated, opening settings is refused and the reason appears as a
        // toast.
        main.findViewById(R.id.ib_setting).performClick();
        assertEquals(main.getString(R.string.error_device_not_activated), ShadowToast.getTextOfLatestToast());
    }

    /** A network connection reaches NetStateMonitor, and MainActivity asks the platform for new firmware. */
    @Test
    public void networkConnectionAsksPlatformForFirmware() throws Exception {
        launch();
        // The count is taken before the broadcast, so the first new entry sits at index before.
        int before = TestHost.platform.firmwareRequests().size();
        // The broadcast carries no extras, so only its action triggers the request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idleUntil(() -> TestHost.platform.firmwareRequests().size() > before, 8000);
        Map<String, String> query = TestHost.platform.firmwareRequests().get(before);
        // Model and version match the camera_type and firm_ver that the dashcam reports in reply
        // 11.
        assertEquals("DC100-F1", query.get("model"));
        assertEquals("V1.0.0", query.get("version"));
    }

    /**
     * Builds a JSON reply with msg_id first; reply(11, "\"rval\":-28") gives
     * {"msg_id":11,"rval":-28}, which RawDevice files under 11.
     */
    private static String reply(int msgId, String fields) {
        return "{\"msg_id\":" + msgId + "," + fields + "}";
    }

    /** MainActivity on the dashcam's Wi-Fi, with a raw device in place of the stand-in that gives these replies. */
    private MainActivity openOnRawDevice(String... replies) throws Exception {
        // startServers runs first and its dashcam is then stopped, so RawDevice can take port
        // 7878.
        startServers();
        TestHost.dashcam.stop();
        mDevice = new RawDevice(replies);
        TestHost.joinDashcamWifi();
        return open();
    }

    /** A device on the command port that answers each msg_id with the reply given for it, and others not at all. */
    private static class RawDevice implements Closeable {
        /**
         * Unanchored, so find can pick up several msg_ids that arrive in one read.
         */
        private static final Pattern MSG_ID = Pattern.compile("\"msg_id\":(\\d+)");
        /**
         * serve threads add to this list while the test thread calls contains, hence a
         * copy-on-write list.
         */
        final List<Integer> requests = new CopyOnWriteArrayList<>();
        /**
         * Filled only in the constructor before the accept thread starts; if two replies share a
         * msg_id, the later one wins.
         */
        private final Map<Integer, String> mReplies = new HashMap<>();
        private final ServerSocket mServer = new ServerSocket();

        RawDevice(String... replies) throws Exception {
            awaitPortFree(7878);
            for (String r : replies) {
                mReplies.put(msgId(r), r);
            }
            // Address reuse lets the bind succeed even though the previous test's socket on 7878
            // was only just closed.
            mServer.setReuseAddress(true);
            mServer.bind(new InetSocketAddress(Config.DEVICE_IP, 7878));
            // Each accepted connection gets its own thread; the loop ends once close makes accept
            // throw and isClosed turns true.
            Thread t = new Thread(() -> {
                while (!mServer.isClosed()) {
                    try {
                        Socket s = mServer.accept();
                        new Thread(() -> serve(s)).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // As a daemon, the accept thread cannot keep the JVM alive after the tests.
            t.setDaemon(true);
            t.start();
        }

        /**
         * Reads up to 8192 bytes at a time and answers every msg_id found in that chunk in order;
         * replies are written back with no delimiter, and the loop ends when read returns -1.
         */
        private void serve(Socket s) {
            try (Socket socket = s; InputStream in = socket.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    Matcher m = MSG_ID.matcher(new String(buf, 0, n, StandardCharsets.UTF_8));
                    while (m.find()) {
                        int id = Integer.parseInt(m.group(1));
                        requests.add(id);
                        if (mReplies.containsKey(id)) {
                            socket.getOutputStream().write(mReplies.get(id).getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                }
            } catch (IOException e) {
                // the app closed
            }
        }

        /**
         * Takes the first msg_id in the reply; a reply without one makes group throw
         * IllegalStateException.
         */
        private static int msgId(String json) {
            Matcher m = MSG_ID.matcher(json);
            m.find();
            return Integer.parseInt(m.group(1));
        }

        @Override
        public void close() throws IOException {
            // Closing the server ends the accept loop, but connections already being served stay
            // open until the app closes them.
            mServer.close();
        }
    }
}

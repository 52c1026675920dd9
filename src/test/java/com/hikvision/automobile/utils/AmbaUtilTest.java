package com.hikvision.automobile.utils;

import android.content.res.Resources;

import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dashcam session in AmbaUtil: token, framing of replies, failed sends, file listings, upgrade errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AmbaUtilTest {
    /**
     * Copy-on-write because listeners add entries from the client's threads while the test thread
     * reads the list.
     */
    private final List<String> mGot = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        AmbaUtil.getInstance().removeAmbaListener("test");
        AmbaUtil.getInstance().removeAmbaListener("test2");
        AmbaUtil.getInstance().endClient();
    }

    private void listen(Integer... ids) {
        // Each entry is the message ID, a space, then the raw message, which reply later strips
        // off.
        AmbaUtil.getInstance().registerAmbaListener("test", Arrays.asList(ids), (id, msg) -> mGot.add(id + " " + msg));
    }

    @Test
    public void keepsDashcamTokenAndListsFiles() throws Exception {
        AppStart.launch();
        AmbaUtil amba = AmbaUtil.getInstance();
        int token = TestHost.dashcam.token();
        // The token the dashcam issued must be the one AmbaUtil keeps, and a 1556 request carrying
        // it must have been sent.
        assertEquals(token, amba.getTokenNumber());
        assertTrue(TestHost.dashcam.requests().stream().anyMatch(
                r -> r.contains("\"msg_id\":1556") && r.contains("\"token\":" + token)));

        listen(1288, 1290);
        // Listing requests for normal videos starting at 20 and for photos starting at 0; the test
        // waits for the photo reply, which is sent second.
        amba.sendRequest(1288, "20", null);
        amba.sendRequest(1290, "0", null);
        TestHost.idleUntil(() -> mGot.stream().anyMatch(m -> m.startsWith("1290 ")), 5000);
        String normal = reply("1288", "\"param\":20"), photo = reply("1290", "");

        List<String> names = TestHost.dashcam.mediaNames(Dashcam.NORMAL_PATH);
        // A listing from 20 reports the full total but returns only the files after the first 20,
        // so item i matches the dashcam's name at index 20 + i.
        DeviceFileModel page = amba.getDeviceFileList(normal, amba.getNormalType());
        assertEquals(Dashcam.NORMAL_FILES, page.getTotal());
        assertEquals(Dashcam.NORMAL_FILES - 20, page.getFileList().size());
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        for (int i = 0; i < page.getFileList().size(); i++) {
            GridItemModel item = page.getFileList().get(i);
            String name = names.get(20 + i);
            assertEquals(Dashcam.NORMAL_PATH + "/" + name, item.getPath());
            // Normal videos come back as file type 3 and photos as type 2; a video's thumbnail is
            // its name with .MP4 replaced by .thm.
            assertEquals(3, item.getFileType());
            assertEquals(Dashcam.NORMAL_PATH + "/" + name.replace(".MP4", ".thm"), item.getThumbPath());
            // Characters 2 to 16 of a name hold the 15-character yyyyMMdd_HHmmss stamp after a
            // two-character prefix.
            assertEquals(f.parse(name.substring(2, 17)).getTime(), item.getTime());
        }
        GridItemModel first = amba.getDeviceFileList(photo, amba.getImgType()).getFileList().get(0);
        assertEquals(Dashcam.PHOTO_PATH + "/" + TestHost.dashcam.mediaNames(Dashcam.PHOTO_PATH).get(0), first.getPath());
        assertEquals(2, first.getFileType());

        // A stamp without seconds parses with seconds 00, while a stamp of the wrong shape, or
        // none at all, gives 0.
        assertEquals(f.parse("20240102_0304" + "00").getTime(), AmbaUtil.getFileTime("N_20240102_0304.MP4"));
        assertEquals(0, AmbaUtil.getFileTime("N_2024_030405.MP4"));
        assertEquals(0, AmbaUtil.getFileTime("clip.MP4"));
    }

    private String reply(String id, String part) {
        // substring(5) drops the ID and its space; this works for 1288 and 1290 because four
        // digits plus the space make five characters.
        return mGot.stream().filter(m -> m.startsWith(id + " ") && m.contains(part)).findFirst().get().substring(5);
    }

    @Test
    public void gluedAndSplitRepliesReachListenersOnce() throws Exception {
        TestHost.stopDashcam();
        TestHost.joinDashcamWifi();
        listen(257, 1, 3, 11, 12);
        // Binds the client's port with a backlog of 1; accept waits at most 10 s.
        try (ServerSocket server = new ServerSocket(7878, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            AmbaUtil.getInstance().initClient(RuntimeEnvironment.getApplication());
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                // Discards bytes up to the first closing brace, which ends the client's opening
                // 257 request.
                while (in.read() != '}') {
                    // the 257 request
                }
                OutputStream out = s.getOutputStream();
                // Two replies arrive in one write, one reply is split over three writes with the
                // start of the next glued to its end, and the last comes alone. Each must reach
                // the listener once, in order and whole.
                write(out, "{\"rval\":0,\"msg_id\":257,\"param\":5}{\"rval\":0,\"msg_id\":1,\"param\":\"a\"}");
                write(out, "{\"rval\":0,\"msg_id\":3,\"param\":[{\"x\":\"y\"}");
                write(out, ",{\"z\":\"w\"}]}{\"rval\":0,\"msg_id\":11,");
                write(out, "\"param\":\"b\"}");
                write(out, "{\"rval\":0,\"msg_id\":12}");
                // the main looper stays paused: listeners left by earlier screens must not act on these replies
                for (long end = System.currentTimeMillis() + 5000; mGot.size() < 5 && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
            }
        }
        // An exact list, so a duplicate or an extra fragment also fails.
        assertEquals(Arrays.asList("257 {\"rval\":0,\"msg_id\":257,\"param\":5}",
                "1 {\"rval\":0,\"msg_id\":1,\"param\":\"a\"}",
                "3 {\"rval\":0,\"msg_id\":3,\"param\":[{\"x\":\"y\"},{\"z\":\"w\"}]}",
                "11 {\"rval\":0,\"msg_id\":11,\"param\":\"b\"}",
                "12 {\"rval\":0,\"msg_id\":12}"), mGot);
    }

    /** One write, then a pause so the client reads it on its own. */
    private static void write(OutputStream out, String text) throws Exception {
        out.write(text.getBytes("UTF-8"));
        out.flush();
        // The 300 ms pause makes each write arrive as its own read on the client.
        Thread.sleep(300);
    }

    @Test
    public void sendWhileNotConnectedReachesListenerAsFailed() {
        AmbaUtil.getInstance().endClient();
        TestHost.idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 3000);
        listen(769);
        // The test does not idle the looper before asserting, so the failure notice must reach the
        // listener during sendRequest itself.
        AmbaUtil.getInstance().sendRequest(769, null, null);
        assertEquals(Arrays.asList("769 amba_send_failed"), mGot);
    }

    /** Listeners that leave as their reply arrives still each get it. */
    @Test
    public void listenersLeavingOnTheirReplyEachGetIt() {
        AmbaUtil amba = AmbaUtil.getInstance();
        amba.endClient();
        TestHost.idleUntil(() -> !amba.isClientEnable(), 3000);
        for (String key : new String[]{"test", "test2"}) {
            // Each listener removes itself inside its own callback.
            amba.registerAmbaListener(key, Arrays.asList(769), (id, msg) -> {
                amba.removeAmbaListener(key);
                mGot.add(key + " " + msg);
            });
        }
        amba.sendRequest(769, null, null);
        // Sorted because the two keys may be called in either order.
        mGot.sort(null);
        assertEquals(Arrays.asList("test amba_send_failed", "test2 amba_send_failed"), mGot);
    }

    /** A reply cut off by a dropped connection is glued neither to a failure notice nor to the next connection's reply. */
    @Test
    public void cutReplyDoesNotSpoilLaterMessages() throws Exception {
        TestHost.stopDashcam();
        TestHost.joinDashcamWifi();
        listen(257, 769);
        try (ServerSocket server = new ServerSocket(7878, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            // First pass: half a 257 reply, then the client ends and a send fails. Second pass: a
            // new session gets a whole 257 reply. Only the failure notice and the whole reply may
            // come out.
            for (int i = 0; i < 2; i++) {
                AmbaUtil.getInstance().initClient(RuntimeEnvironment.getApplication());
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    while (in.read() != '}') {
                        // the 257 request
                    }
                    if (i == 0) {
                        write(s.getOutputStream(), "{\"rval\":0,\"msg_id\":257,");
                        AmbaUtil.getInstance().endClient();
                        await(() -> !AmbaUtil.getInstance().isClientEnable(), 3000);
                        AmbaUtil.getInstance().sendRequest(769, null, null);
                    } else {
                        write(s.getOutputStream(), "{\"rval\":0,\"msg_id\":257,\"param\":5}");
                    }
                }
            }
        }
        assertEquals(Arrays.asList("769 amba_send_failed", "257 {\"rval\":0,\"msg_id\":257,\"param\":5}"), mGot);
    }

    /** After the tries run out, a later initClient connects again. */
    @Test
    public void initClientConnectsAgainAfterTriesRunOut() throws Exception {
        TestHost.stopDashcam();
        TestHost.joinDashcamWifi();
        listen(-9);
        AmbaUtil.getInstance().initClient(RuntimeEnvironment.getApplication());
        // No server is listening, so the client's tries end with -9 amba_connect_failed within 15
        // s.
        await(() -> mGot.contains("-9 amba_connect_failed"), 15000);
        try (ServerSocket server = new ServerSocket(7878, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            AmbaUtil.getInstance().initClient(RuntimeEnvironment.getApplication());
            // A later initClient must connect within 5 s, or accept throws and the test fails.
            server.accept().close();
        }
    }

    /** A restart while a connect attempt is still waiting starts one session, from the new attempt only. */
    @Test
    public void restartWhileConnectingStartsOneSession() throws Exception {
        TestHost.stopDashcam();
        TestHost.joinDashcamWifi();
        AmbaUtil.getInstance().initClient(RuntimeEnvironment.getApplication());
        // The pause lets the first attempt start trying before the server exists.
        Thread.sleep(300);
        try (ServerSocket server = new ServerSocket(7878, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            AmbaUtil.getInstance().restartInitThread(RuntimeEnvironment.getApplication());
            try (Socket s = server.accept()) {
                s.setSoTimeout(2500);
                StringBuilder got = new StringBuilder();
                try {
                    // Reads until 2.5 s pass with no bytes, which ends the read through the
                    // timeout.
                    for (int c; (c = s.getInputStream().read()) >= 0; ) {
                        got.append((char) c);
                    }
                } catch (SocketTimeoutException e) {
                    // all sent by now
                }
                // split with limit -1 keeps empty trailing parts, so parts minus one counts every
                // "msg_id":257 even at the end of the text; exactly one is allowed.
                assertEquals(got.toString(), 1, got.toString().split("\"msg_id\":257", -1).length - 1);
            }
        }
    }

    /** Waits without running the main looper, so screens left by earlier tests do not act on replies. */
    private static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Polls every 20 ms and fails with the timeout in the message once the deadline passes.
        for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not reached in " + timeoutMs + " ms", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void upgradeErrorAndNonJsonReplies() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String fail = res.getString(R.string.upgrade_fail);
        // A failure text with a code in parentheses adds the language error string; without one
        // only upgrade_fail is returned.
        assertEquals(fail + res.getString(R.string.language_err), AmbaUtil.getUpgradeErr(res, "upgrade failed(-3)"));
        assertEquals(fail, AmbaUtil.getUpgradeErr(res, "upgrade failed"));
        // The failure notice, an empty string, null, a JSON array and cut-off JSON with a
        // non-numeric rval must all give a non-zero rval, ID -1 and empty type and param.
        for (String text : new String[]{"amba_send_failed", "", null, "[1]", "{\"rval\":\"x\",\"msg_id\":"}) {
            assertFalse(text, AnalysicResult.getRval(text) == 0);
            assertEquals(-1, AnalysicResult.getMsgId(text));
            assertEquals("", AnalysicResult.getType(text));
            assertEquals("", AnalysicResult.getParam(text));
        }
    }
}

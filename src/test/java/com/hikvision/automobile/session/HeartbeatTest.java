package com.hikvision.automobile.session;

import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Dashcam;

import static com.hikvision.automobile.session.DeviceSessionTest.clockSyncs;
import static com.hikvision.automobile.session.DeviceSessionTest.count;
import static com.hikvision.automobile.session.DeviceSessionTest.idleRealtime;
import static com.hikvision.automobile.session.DeviceSessionTest.launch;
import static com.hikvision.automobile.session.DeviceSessionTest.restartDashcam;
import static com.hikvision.automobile.session.DeviceSessionTest.setDashcamClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The heartbeat's jobs (keep the session, sync the clock) and the limits of the clock sync. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @After
    public void tearDown() {
        AmbaUtil.getInstance().endClient();
    }

    /** Each heartbeat reply keeps the session; once the dashcam falls silent the app reconnects by itself. */
    @Test
    public void heartbeatKeepsSessionAndReconnectsAfterSilence() throws Exception {
        launch();
        Dashcam first = TestHost.dashcam;
        TestHost.idleUntil(() -> count(first, "\"type\":\"date_time\"") > 0, 8000);
        long lastReply = System.nanoTime();
        idleRealtime(300);
        first.stop();
        Dashcam second = restartDashcam();
        TestHost.idleUntil(() -> count(second, "\"msg_id\":3") > 0, 20000);
        // 11 s of silence counted from the last heartbeat reply, not from the handshake (4 s before it)
        long silence = (System.nanoTime() - lastReply) / 1000000L;
        assertTrue("reconnected " + silence + " ms after the last reply", silence > 9500);
        assertEquals(1, count(second, "\"msg_id\":257"));
        assertTrue(AmbaUtil.getInstance().isClientEnable());
    }

    /** A dashcam clock an hour off is set to the phone's time after the next heartbeat. */
    @Test
    public void heartbeatSyncsDashcamClock() throws Exception {
        launch();
        setDashcamClock(System.currentTimeMillis() - 3600000L);
        assertTrue(Math.abs(TestHost.dashcam.clockMillis() - System.currentTimeMillis()) > 3500000L);
        TestHost.idleUntil(() -> Math.abs(TestHost.dashcam.clockMillis() - System.currentTimeMillis()) < 5000, 15000);
        assertTrue(clockSyncs() > 0);
    }

    /** The clock is set only when it is more than 60 s off, and only while autoSyncTime is on. */
    @Test
    public void clockSyncLimits() throws Exception {
        MainActivity main = launch();
        setDashcamClock(System.currentTimeMillis() - 50000L);
        awaitHeartbeat();
        PreferencesUtils.putBoolean(main, "autoSyncTime", false);
        setDashcamClock(System.currentTimeMillis() - 3600000L);
        awaitHeartbeat();
        assertEquals(0, clockSyncs());
        assertTrue(TestHost.dashcam.clockMillis() < System.currentTimeMillis() - 3500000L);
    }

    /** Waits for the next heartbeat and lets its reply be handled. */
    private static void awaitHeartbeat() {
        int n = count(TestHost.dashcam, "\"type\":\"date_time\"");
        TestHost.idleUntil(() -> count(TestHost.dashcam, "\"type\":\"date_time\"") > n, 8000);
        idleRealtime(300);
    }
}

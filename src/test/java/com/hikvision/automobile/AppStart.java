/*
 * Starts the app as a user would under Robolectric. TestHost brings up the dashcam and platform
 * servers on loopback and fakes the Wi-Fi join. SplashActivity runs until it finishes, and
 * MainActivity is built from the intent splash started. launch() then idles the main looper until
 * the handshake requests reach the dashcam and the connected view shows with no connect progress
 * dialog; AlbumTest reuses it. The tests check the handshake, the platform URL and the writing of
 * config.txt, and dump the visible text and a PNG of the screen.
 */
package com.hikvision.automobile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.SplashActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.AmbaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: stand-in dashcam and platform on loopback, the phone on the dashcam's Wi-Fi, SplashActivity launched,
 * MainActivity run until its handshake is done; prints what the screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the app as a user does, up to MainActivity connected to the dashcam. */
    public static MainActivity launch() throws Exception {
        TestHost.startServers();
        TestHost.joinDashcamWifi();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash finishes itself; the intent it started is then read from the shadow and is what a
        // real launch would open.
        TestHost.idleUntil(splash::isFinishing, 5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Waits up to 20 s until the dashcam logged a request with msg_id 3 and the client reports
        // enabled.
        TestHost.idleUntil(() -> TestHost.received(3) && AmbaUtil.getInstance().isClientEnable(), 20000);
        // Then until the connected layout shows and the progress dialog is gone; a later dialog of
        // another kind does not block this.
        TestHost.idleUntil(() -> main.get().findViewById(R.id.rl_connected).isShown()
                && !progressShown(), 10000);
        return main.get();
    }

    @After
    public void tearDown() {
        // Ends the client so no connection carries over into the next test.
        AmbaUtil.getInstance().endClient();
    }

    @Test
    public void startsAndConnects() throws Exception {
        new File(Config.EXTERNAL_CONFIG_PATH).delete();
        MainActivity main = launch();
        // Splash read config.txt written by the host: the platform is this machine.
        assertEquals("https://127.0.0.1:8090/", Constant.PLATFORM_SERVER_URL);
        // Each of these msg_ids must have reached the dashcam during the start.
        for (int msg : new int[]{257, 1556, 11, 1280, 100, 3}) {
            assertTrue("handshake " + msg, TestHost.received(msg));
        }
        View root = main.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        collectText(root, shown);
        System.out.println("Screen: " + shown);
        // The decor view is drawn into a bitmap of its own size; native graphics mode makes real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(TestHost.DIR, "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(TestHost.DIR, "start.png"));
    }

    @Test
    public void splashWritesConfigWhenAbsent() throws Exception {
        File config = new File(Config.EXTERNAL_CONFIG_PATH);
        // With no config.txt, splash must create it holding Constant.PLATFORM_IP, compared byte
        // for byte.
        config.delete();
        String before = Constant.PLATFORM_IP;
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(before, new String(Files.readAllBytes(config.toPath())));
    }

    /** The connect progress dialog is up (another dialog, such as a firmware offer, may follow it). */
    private static boolean progressShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Recognised by its message view, so a different dialog shown later counts as no progress.
        return d != null && d.isShowing() && d.findViewById(R.id.tv_progress_msg) != null;
    }

    private static void collectText(View v, StringBuilder out) {
        // Hidden subtrees are skipped, so only text on screen is gathered, depth-first, as "[a]
        // [b] ".
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

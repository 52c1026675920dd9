package com.hikvision.automobile.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.utils.AmbaUtil;
import com.youku.uploader.YoukuUploader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set-up and helpers shared by the player, image viewer and clip tests. */
abstract class MediaScreens {
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /** The phone's download and cache folders outlive a test in the same sandbox: emptied first. */
    @Before
    public void cleanLocal() {
        for (String dir : new String[]{Config.NORMAL_DOWNLOAD_PATH, Config.EVENT_DOWNLOAD_PATH,
                Config.IMG_DOWNLOAD_PATH, Config.CACHE_PATH}) {
            TestHost.deleteAll(new File(dir));
        }
    }

    /** Destroys the screens opened (frees their player ports), stops an upload, ends the AmbaUtil client. */
    @After
    public void closeAll() {
        for (ActivityController<?> c : mOpened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        YoukuUploader.getInstance(null, null, null).cancel();
        AmbaUtil.getInstance().endClient();
    }

    /** Opens the screen with the extras its callers pass. */
    <T extends Activity> T open(Class<T> cls, String path, List<String> paths) {
        Intent i = new Intent().putExtra("mediaPath", path);
        return open(cls, paths == null ? i : i.putStringArrayListExtra("mediaPaths", new ArrayList<>(paths)));
    }

    /** Opens the screen and, for a player screen, lets the system create its surface. */
    <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        mOpened.add(c);
        SurfaceView sv = c.get().findViewById(R.id.sv_player);
        for (SurfaceHolder.Callback cb : sv == null ? new ArrayList<SurfaceHolder.Callback>()
                : new ArrayList<>(shadowOf(sv).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(sv.getHolder());
        }
        return c.get();
    }

    /** Device path of the i-th newest file of a card folder. */
    static String devicePath(String folder, int i) {
        return folder + "/" + TestHost.dashcam.mediaNames(folder).get(i);
    }

    static File card(String devicePath) {
        return TestHost.dashcam.cardFile(devicePath);
    }

    static String name(String path) {
        return new File(path).getName();
    }

    /** URLs of the newest files of a card folder, as the album passes them. */
    static List<String> urls(String folder, int count) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            urls.add(AmbaUtil.getHTTPUrl(devicePath(folder, i)));
        }
        return urls;
    }

    /** Copies the i-th card file with its .thm and .gps into a local folder, as a download leaves them. */
    static String copyLocal(String folder, int i, String dir) throws Exception {
        String path = devicePath(folder, i), base = path.substring(0, path.lastIndexOf('.'));
        new File(dir).mkdirs();
        for (String p : new String[]{path, base + ".thm", base + ".gps"}) {
            if (card(p).exists()) {
                Files.copy(card(p).toPath(), new File(dir, name(p)).toPath());
            }
        }
        return dir + name(path);
    }

    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static void waitToast(String text) {
        TestHost.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Runs the main looper for ms of real time. */
    static void idleFor(long ms) {
        long until = System.currentTimeMillis() + ms;
        TestHost.idleUntil(() -> System.currentTimeMillis() > until, ms + 2000);
    }

    /** Waits, the main thread held back, until dir holds count files and file has length bytes; fails after 5 s. */
    static void waitFiles(File dir, int count, File file, long length) throws InterruptedException {
        for (int i = 0; !(dir.list() != null && dir.list().length == count && file.length() == length); i++) {
            assertTrue(count + " files never arrived in " + dir, i < 250);
            Thread.sleep(20);
        }
    }

    static void clickInDialog(int id) {
        TestHost.tap(ShadowDialog.getLatestDialog(), id);
    }

    /** Text of a view of the dialog shown last, "" when it has none. */
    static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null ? null : d.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    static Intent broadcast(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** Reads a field kept private (the stand-in map's overlays, the player's port). */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

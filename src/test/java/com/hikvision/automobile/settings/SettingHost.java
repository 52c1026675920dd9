/*
 * Shared steps for the settings tests. launch writes a copy of the dashcam's settings table with
 * some lines replaced and starts the app on it. build, open and settings create activities through
 * Robolectric controllers recorded in BUILT, and leave or tearDown pause, stop and destroy them.
 * The other helpers wait (5 s at most), click, type, read views and count the requests the dashcam
 * got.
 */
package com.hikvision.automobile.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.ParamsListActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.TranslateUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the settings tests; the player test starts the app with launch too. */
public final class SettingHost {
    /** 123456 as stored: (~123456 XOR 0xEA280B59), low 32 bits as four 3-digit bytes. */
    static final String PSD_123456 = "021214022230";
    /**
     * Static, so it outlives a test; tearDown must clear it, or the next test would destroy
     * screens that are already gone.
     */
    private static final List<ActivityController<?>> BUILT = new ArrayList<>();

    /** AppStart.launch with lines of the dashcam's table replaced. */
    public static MainActivity launch(String... lines) {
        try {
            // The path is relative to the working directory the tests run in.
            List<String> table = Files.readAllLines(Paths.get("stubs/dashcam/settings.txt"));
            for (String line : lines) {
                // The key keeps its '=', so "motion_detect=off|off" replaces only the line
                // starting "motion_detect=" and not one with a longer key; a line without '='
                // would give an empty key and replace every line.
                String key = line.substring(0, line.indexOf('=') + 1);
                table.replaceAll(l -> l.startsWith(key) ? line : l);
            }
            File file = new File(TestHost.DIR, "dashcam-settings.txt");
            Files.write(file.toPath(), table);
            // Read while the app launches, then cleared in finally, so later launches use the
            // plain table even when this one fails.
            System.setProperty("dashcam.settings", file.getPath());
            return AppStart.launch();
        } catch (Exception e) {
            // Checked exceptions are wrapped so a failed setup fails the test.
            throw new AssertionError(e);
        } finally {
            System.clearProperty("dashcam.settings");
        }
    }

    /** Destroys the screens built (their timers stop), drops listeners left. */
    static void tearDown() {
        for (ActivityController<?> c : BUILT) {
            c.pause().stop().destroy();
        }
        BUILT.clear();
        // Listeners registered under these tags are dropped, so a destroyed screen gets no further
        // replies.
        for (String tag : "ParamsListActivity ParamsInputActivity SummerTimeActivity WifiConnectActivity".split(" ")) {
            AmbaUtil.getInstance().removeAmbaListener(tag);
        }
        AmbaUtil.getInstance().endClient();
    }

    /** Leaves a built screen: it is paused, stopped and destroyed. */
    static void leave(Activity a) {
        // Does nothing for a screen not built here; it returns right after the remove, so the loop
        // never goes on over the changed list.
        for (ActivityController<?> c : BUILT) {
            if (c.get() == a) {
                c.pause().stop().destroy();
                BUILT.remove(c);
                return;
            }
        }
    }

    static void until(BooleanSupplier condition) {
        TestHost.idleUntil(condition, 5000);
    }

    /** The Camera tab's settings button, then the screen it starts. */
    static SettingActivity openSettings(MainActivity main) {
        // Intents started earlier are cleared, so the next one is the intent from this click.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.ib_setting);
        return settings(shadowOf(main).getNextStartedActivity());
    }

    /** Run until reply 3 has filled the rows. */
    static SettingActivity settings(Intent intent) {
        SettingActivity s = build(SettingActivity.class, intent);
        // A filled language row shows that reply 3 has been handled.
        until(() -> text(s, R.id.tv_language).length() > 0);
        return s;
    }

    /** Clicks a row, builds the screen it starts. */
    static <T extends Activity> T open(Activity parent, int row, Class<T> cls) {
        click(parent, row);
        Intent[] got = new Intent[1];
        // The one-element array lets the lambda hand out the intent it polled.
        until(() -> (got[0] = shadowOf(parent).getNextStartedActivity()) != null);
        return build(cls, got[0]);
    }

    static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Fails at once when the click started a different screen than the one the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        BUILT.add(c);
        return c.get();
    }

    /** Waits for child to close, hands its result to parent. */
    static void returnResult(Activity parent, Activity child) {
        until(child::isFinishing);
        Intent result = shadowOf(child).getResultIntent();
        // The child's own intent stands for the request, together with the code and data it set
        // before finishing.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result);
    }

    static void choose(ParamsListActivity list, int position) {
        ((ListView) list.findViewById(R.id.param_list)).performItemClick(null, position, position);
        click(list, R.id.btn_commit);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void clickDialog(int id) {
        TestHost.tap(ShadowDialog.getLatestDialog(), id);
    }

    static String dash(String key) {
        return TestHost.dashcam.setting(key);
    }

    static List<String> dashes(String... keys) {
        return Arrays.stream(keys).map(SettingHost::dash).collect(Collectors.toList());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types key by key (through input filters). */
    static void type(Activity a, int id, String value) {
        EditText field = a.findViewById(id);
        // Appending one char at a time runs the input filters on each char; for example, "12ab345"
        // typed into et_psd leaves "12345".
        field.setText("");
        for (char c : value.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    static long sent(int msgId) {
        return TestHost.dashcam.requests().stream()
                .filter(r -> r.matches(".*\"msg_id\":" + msgId + "[,}].*")).count();
    }

    static void waitToast(Activity a, int stringId) {
        String s = a.getString(stringId);
        until(() -> ShadowToast.showedToast(s));
    }

    /** Waits for the dialog with this title. */
    static void waitDialog(Activity a, int titleId) {
        String title = a.getString(titleId);
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog may have no title view, so t is checked for null.
            TextView t = d.findViewById(R.id.confirm_title);
            return d.isShowing() && t != null && title.equals(t.getText().toString());
        });
    }

    /** Waits for the SD status; for "locked" also for reply 103 (shows nothing). */
    static void waitStatus(SettingActivity s, String status) {
        // The status is compared in the form the screen shows, after translateToCN.
        until(() -> TranslateUtil.translateToCN(status, s).equals(text(s, R.id.tv_sd_lock)));
        if ("locked".equals(status)) {
            until(() -> TestHost.received(103));
            pause(300);
        }
    }

    static void pause(long ms) {
        // Idles until wall-clock time passes the end; the extra second keeps idleUntil's limit
        // from firing first.
        long end = System.currentTimeMillis() + ms;
        TestHost.idleUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    static void lockCard() {
        // Stores the card as locked together with the password value that PSD_123456 holds.
        TestHost.dashcam.setSetting("sdlock.sd_status", "locked");
        TestHost.dashcam.setSetting("sdlock.sd_passwd", PSD_123456);
    }

    private SettingHost() {
    }
}

/*
 * Drives the Me tab end to end under Robolectric: each test launches the app or builds one screen,
 * clicks rows, toggles and dialog buttons, then checks files on disk, stored preferences, toasts,
 * broadcasts and the requests seen by TestHost's dashcam and platform objects. The static helpers
 * are shared by the tests: open switches MainActivity to its third tab, clicks a row and builds
 * the activity from the intent that click started, while dialogShowing and waitForToast poll
 * through TestHost.idleUntil with a time limit. Several tests empty FOLDERS first, because files
 * go to real paths that outlive a single test. tearDown ends the AmbaUtil client after every test.
 */
package com.hikvision.automobile.me;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.FAQActivity;
import com.hikvision.automobile.activity.FeedbackActivity;
import com.hikvision.automobile.activity.GeneralActivity;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.LocalFileActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.ParamsListActivity;
import com.hikvision.automobile.activity.SplashActivity;
import com.hikvision.automobile.activity.VersionActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab: local files, time sync, playback buffer, clear cache, FAQ, feedback, version. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * The download, event, image, cache and firmware folders: clearFolders empties them, and the
     * clear-cache test expects each of them to be gone afterwards.
     */
    static final String[] FOLDERS = {Config.NORMAL_DOWNLOAD_PATH, Config.EVENT_DOWNLOAD_PATH, Config.IMG_DOWNLOAD_PATH,
            Config.CACHE_PATH, Config.FIRMWARE_PATH};

    /**
     * The two storage permissions the local-file screen requests together; tests deny or grant
     * both at once and compare them in this order with the recorded request.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void tearDown() {
        // Ends the AmbaUtil singleton's client so that a connection opened by one test does not
        // carry into the next.
        AmbaUtil.getInstance().endClient();
    }

    /** Goes to the Me tab, clicks the row and starts the screen it asks for. */
    static <T extends Activity> T open(MainActivity main, int rowId, Class<T> screen) {
        // TabLayout's first child is the strip of tab views, so child 2 of it is the third tab,
        // which the test treats as Me; the row is clicked only once it exists and is shown,
        // waiting at most 5000 ms.
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        TestHost.idleUntil(() -> main.findViewById(rowId) != null && main.findViewById(rowId).isShown(), 5000);
        main.findViewById(rowId).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow, its target class is checked, and the screen is built from it, with
        // setup() running create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The dialog shown last, once its view viewId shows text. */
    static Dialog dialogShowing(int viewId, String text) {
        // Polls for up to 10 s until the latest dialog is showing and the view viewId holds
        // exactly this text. textOf yields null for a missing or non-text view, so equals returns
        // false instead of throwing.
        TestHost.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && text.equals(textOf(d.findViewById(viewId)));
        }, 10000);
        return ShadowDialog.getLatestDialog();
    }

    static String textOf(View v) {
        // Null for anything that is not a TextView, including null itself, since instanceof is
        // false for null.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    static void waitForToast(String text) {
        // Matches a toast with exactly this text shown at any point, not only the latest one.
        TestHost.idleUntil(() -> ShadowToast.showedToast(text), 10000);
    }

    static String str(int id, Object... args) {
        // Formats a string resource with its arguments the way the app does, so expectations
        // follow the current resource text.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Empties the download, cache and firmware folders. */
    static void clearFolders() {
        for (String folder : FOLDERS) {
            TestHost.deleteAll(new File(folder));
        }
    }

    static File write(String path, int size) throws Exception {
        File f = new File(path);
        // Creates any missing parent folders, then writes size zero bytes, replacing a file
        // already there; only the name, size and modification time matter to the tests.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    // ---------------------------------------------------------------- local files

    @Test
    public void localFilesListNewestFirstOpenAndDelete() throws Exception {
        clearFolders();
        // A loop recording with its .thm and .gps side files and a cache folder named after it, so
        // the delete below can be checked to remove all four.
        File oldVideo = write(Config.NORMAL_DOWNLOAD_PATH + "N_20240101_080000.MP4", 10);
        File thumb = write(Config.NORMAL_DOWNLOAD_PATH + "N_20240101_080000.thm", 10);
        File gps = write(Config.NORMAL_DOWNLOAD_PATH + "N_20240101_080000.gps", 10);
        File cache = write(Config.CACHE_PATH + "N_20240101_080000/frame.jpg", 10);
        File event = write(Config.EVENT_DOWNLOAD_PATH + "E_20240102_090000.mp4", 10);
        File photo = write(Config.IMG_DOWNLOAD_PATH + "P_20240103_100000.JPG", 10);
        // notes.txt is not media: the list below expects three rows, not four, and the side files
        // are not listed either.
        write(Config.IMG_DOWNLOAD_PATH + "notes.txt", 10);
        // newest first by the time each file was written (downloaded), not by its name
        photo.setLastModified(3000000000000L);
        oldVideo.setLastModified(2000000000000L);
        event.setLastModified(1000000000000L);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = AppStart.launch();
        LocalFileActivity screen = open(main, R.id.rl_download, LocalFileActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_local_file);
        // Waits up to 5 s for three rows: the photo, the old video and the event video.
        TestHost.idleUntil(() -> list.getChildCount() == 3, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(textOf(list.getChildAt(i).findViewById(R.id.tv_title)));
        }
        // Titles are formatted from the timestamp in each name but ordered by modification time:
        // photo 3e12 ms, old video 2e12, event 1e12, so the event dated 2024-01-02 comes last.
        assertEquals(Arrays.asList("2024-01-03 10:00:00", "2024-01-01 08:00:00", "2024-01-02 09:00:00"), titles);

        list.getChildAt(1).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(HikPlayActivity.class.getName(), play.getComponent().getClassName());
        // Clicking the old video passes its own path and a list of only the two videos in row
        // order, without the photo.
        assertEquals(oldVideo.getAbsolutePath(), play.getStringExtra("mediaPath"));
        assertEquals(Arrays.asList(oldVideo.getAbsolutePath(), event.getAbsolutePath()), play.getStringArrayListExtra("mediaPaths"));

        // select the photo and the old video, then drop the photo again: one item left to delete
        list.getChildAt(0).findViewById(R.id.cb_local).performClick();
        list.getChildAt(1).findViewById(R.id.cb_local).performClick();
        list.getChildAt(0).findViewById(R.id.cb_local).performClick();
        // Clicks on rows 0, 1 and 0 toggle the photo on and off again, leaving only the old video
        // selected, so the counter shows one item.
        assertEquals(str(R.string.item_total_num, 1), textOf(screen.findViewById(R.id.tv_count)));
        screen.findViewById(R.id.btn_bottom_delete).performClick();
        // The confirm dialog is matched by its counted message, which proves the count reached the
        // dialog, before its confirm button is tapped.
        TestHost.tap(dialogShowing(R.id.confirm_content, str(R.string.delete_file_sure_with_number, 1)), R.id.dialog_confirm);
        waitForToast(str(R.string.delete_success));
        TestHost.idleUntil(() -> list.getChildCount() == 2, 5000);
        // Deleting a video also removes its .thm and .gps files and the cache folder named after
        // it, while the photo and event video stay.
        assertFalse(oldVideo.exists() || thumb.exists() || gps.exists() || cache.getParentFile().exists());
        assertTrue(photo.exists() && event.exists());
        // The app broadcasts delete_multi after the bulk delete; every broadcast sent so far is
        // searched.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "delete_multi".equals(i.getAction())));

        // select all, delete: the empty view shows
        ((View) screen.findViewById(R.id.cb_select_all)).performClick();
        // Select all marks both remaining rows.
        assertEquals(str(R.string.item_total_num, 2), textOf(screen.findViewById(R.id.tv_count)));
        screen.findViewById(R.id.btn_bottom_delete).performClick();
        TestHost.tap(dialogShowing(R.id.confirm_content, str(R.string.delete_file_sure_with_number, 2)), R.id.dialog_confirm);
        // With nothing left, the empty layout shows and the list has no child views.
        TestHost.idleUntil(() -> screen.findViewById(R.id.layout_local_file_empty).isShown(), 5000);
        assertFalse(photo.exists() || event.exists());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void localFilesLoadOnceStorageIsGranted() throws Exception {
        clearFolders();
        write(Config.IMG_DOWNLOAD_PATH + "P_20240103_100000.jpg", 10);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With both storage permissions denied before the screen is built, it requests them with
        // code 3 and lists nothing, although a photo exists on disk.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        LocalFileActivity screen = Robolectric.buildActivity(LocalFileActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(asked.requestedPermissions));
        RecyclerView list = screen.findViewById(R.id.rv_local_file);
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Robolectric does not answer permission requests, so the result is delivered by hand: 0
        // is PackageManager.PERMISSION_GRANTED for both. The screen then loads and shows the one
        // photo.
        screen.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{0, 0});
        TestHost.idleUntil(() -> list.getChildCount() == 1, 5000);
        assertFalse(screen.findViewById(R.id.layout_local_file_empty).isShown());
    }

    @Test
    public void localFilesDoNotAskAgainOnceStorageIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        ActivityController<LocalFileActivity> controller = Robolectric.buildActivity(LocalFileActivity.class).setup();
        LocalFileActivity screen = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // the system's prompt covers the screen; refused without "never ask again"
        controller.pause();
        for (String p : STORAGE) {
            // A rationale flag of true for each permission means the user refused without choosing
            // never ask again.
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        // -1 is PackageManager.PERMISSION_DENIED for both permissions.
        screen.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{-1, -1});
        controller.resume();
        assertNull(ShadowDialog.getLatestDialog());
        // The last request is still the very same object, so the resume did not ask again, and no
        // dialog was shown either.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    // ---------------------------------------------------------------- automatic time sync

    @Test
    public void timeSyncSwitchDecidesWhetherTheDashcamClockIsSet() throws Exception {
        MainActivity main = AppStart.launch();
        GeneralActivity general = open(main, R.id.rl_general, GeneralActivity.class);
        ToggleButton sync = general.findViewById(R.id.tb_auto_sync_time);
        // Automatic time sync starts switched on.
        assertTrue(sync.isChecked());
        sync.performClick();
        // The default passed is true, so reading false proves the click stored the new value under
        // autoSyncTime.
        assertFalse(PreferencesUtils.getBoolean(general, "autoSyncTime", true));
        // the dashcam's clock is set a day back, as the time setting would
        AmbaUtil.getInstance().sendRequest(2, "2020-01-01 00:00:00", "date_time");
        // 86400000 ms is one day; the wait ends once TestHost.dashcam's clock is more than that
        // away from the phone's.
        TestHost.idleUntil(() -> Math.abs(TestHost.dashcam.clockMillis() - System.currentTimeMillis()) > 86400000L, 5000);
        int polls = clockPolls();
        // Two more clock reads by the app are awaited; with sync off the gap must still exceed a
        // day after them, so the app read the clock without correcting it.
        TestHost.idleUntil(() -> clockPolls() >= polls + 2, 15000);
        assertTrue(Math.abs(TestHost.dashcam.clockMillis() - System.currentTimeMillis()) > 86400000L);

        sync.performClick();
        assertTrue(PreferencesUtils.getBoolean(general, "autoSyncTime", false));
        // Switching back on stores true, read against a default of false, and the app must bring
        // the dashcam's clock within 60 s of the phone's within 15 s.
        TestHost.idleUntil(() -> Math.abs(TestHost.dashcam.clockMillis() - System.currentTimeMillis()) < 60000L, 15000);
    }

    /**
     * Counts the requests logged by TestHost.dashcam whose text holds msg_id 1 followed by a comma
     * and the date_time key; the comma keeps ids such as 10 or 13 from matching.
     */
    private static int clockPolls() {
        int n = 0;
        for (String r : TestHost.dashcam.requests()) {
            if (r.contains("\"msg_id\":1,") && r.contains("date_time")) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- playback buffer

    @Test
    public void playbackBufferChoiceIsStoredAndShown() throws Exception {
        MainActivity main = AppStart.launch();
        GeneralActivity general = open(main, R.id.rl_general, GeneralActivity.class);
        // Before any choice the setting shows the play_buffer_0 text.
        assertEquals(str(R.string.play_buffer_0), textOf(general.findViewById(R.id.tv_play_buffer)));
        general.findViewById(R.id.rl_play_buffer).performClick();
        // The row starts ParamsListActivity for a result; the option screen is built from that
        // intent on its own, so its result is handed back below with receiveResult.
        Intent choose = shadowOf(general).getNextStartedActivityForResult().intent;
        ParamsListActivity list = Robolectric.buildActivity(ParamsListActivity.class, choose).setup().get();
        android.widget.ListView options = list.findViewById(R.id.param_list);
        // Picks the third option (position 2), which the test expects to store play_buffer_10.
        options.performItemClick(options.getChildAt(2), 2, 2);
        list.findViewById(R.id.btn_commit).performClick();
        assertTrue(list.isFinishing());
        // The option screen stores the choice at commit, before the general screen receives any
        // result.
        assertEquals("play_buffer_10", PreferencesUtils.getString(general, "play_buffer", null));
        shadowOf(general).receiveResult(choose, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(str(R.string.play_buffer_10), textOf(general.findViewById(R.id.tv_play_buffer)));
    }

    // ---------------------------------------------------------------- clear cache

    @Test
    public void clearCacheEmptiesTheFoldersAndShowsTheSize() throws Exception {
        clearFolders();
        // 1 MiB + 256 KiB in the five folders; config.txt ("127.0.0.1") stays
        write(Config.NORMAL_DOWNLOAD_PATH + "N_20240101_080000.MP4", 512 * 1024);
        write(Config.EVENT_DOWNLOAD_PATH + "E_20240101_080000.MP4", 256 * 1024);
        write(Config.IMG_DOWNLOAD_PATH + "P_20240101_080000.JPG", 128 * 1024);
        write(Config.CACHE_PATH + "N_20240101_080000/a.jpg", 128 * 1024);
        write(Config.FIRMWARE_PATH + "DC100-F1-EN/V1.0.1/digicap.dav", 256 * 1024);
        MainActivity main = AppStart.launch();
        GeneralActivity general = open(main, R.id.rl_general, GeneralActivity.class);
        // 512 + 256 + 128 + 128 + 256 KiB = 1280 KiB, and 1280 / 1024 = 1.25 MiB, shown with two
        // decimals.
        assertEquals(str(R.string.cache_size, "1.25"), textOf(general.findViewById(R.id.tv_cache_size)));
        general.findViewById(R.id.rl_clear_cache).performClick();
        // The confirm dialog is recognised by its title, then confirmed.
        TestHost.tap(dialogShowing(R.id.confirm_title, str(R.string.clear_cache_title)), R.id.dialog_confirm);
        waitForToast(str(R.string.clear_cache_success));
        for (String folder : FOLDERS) {
            // Each of the five folders must be gone, not just emptied; the folder path is the
            // failure message.
            assertFalse(folder, new File(folder).exists());
        }
        // The external config file survives the clear.
        assertTrue(new File(Config.EXTERNAL_CONFIG_PATH).exists());
        // After clearing, the size shows 0.00.
        assertEquals(str(R.string.cache_size, "0.00"), textOf(general.findViewById(R.id.tv_cache_size)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "delete_multi".equals(i.getAction())));
    }

    // ---------------------------------------------------------------- FAQ, version

    @Test
    public void faqShowsTheBundledHelpPage() throws Exception {
        MainActivity main = AppStart.launch();
        FAQActivity faq = open(main, R.id.rl_help, FAQActivity.class);
        WebView web = faq.findViewById(R.id.faq_web);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = faq.getAssets().open("help.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("</html>"));
        }
    }

    @Test
    public void versionShowsThePackageVersion() throws Exception {
        MainActivity main = AppStart.launch();
        VersionActivity version = open(main, R.id.rl_version, VersionActivity.class);
        // The shown text must equal the package's versionName, read from the package manager.
        String name = version.getPackageManager().getPackageInfo(version.getPackageName(), 0).versionName;
        assertEquals("1.0.0", name);
        assertEquals(name, textOf(version.findViewById(R.id.tv_version_date)));
    }

    // ---------------------------------------------------------------- feedback

    @Test
    public void feedbackReachesThePlatform() throws Exception {
        MainActivity main = AppStart.launch();
        FeedbackActivity feedback = open(main, R.id.rl_feedback, FeedbackActivity.class);
        // Counting feedbacks first makes the check independent of earlier submissions in the same
        // run.
        int before = TestHost.platform.feedbacks().size();
        ((EditText) feedback.findViewById(R.id.feedback_msg)).setText("Video stutters at night");
        ((EditText) feedback.findViewById(R.id.feedback_phone)).setText("13812345678");
        feedback.findViewById(R.id.feedback_submit).performClick();
        waitForToast(str(R.string.feedback_submit_success));
        assertTrue(feedback.isFinishing());
        assertEquals(before + 1, TestHost.platform.feedbacks().size());
        // The new entry at index before holds the message under feedbackmsg and the phone under
        // phonenum.
        Map<String, String> sent = TestHost.platform.feedbacks().get(before);
        assertEquals("Video stutters at night", sent.get("feedbackmsg"));
        assertEquals("13812345678", sent.get("phonenum"));
    }

    /** The stand-ins up and config.txt read by the splash screen, then the feedback screen alone. */
    private static FeedbackActivity feedbackScreen() throws Exception {
        // Servers start and the splash screen runs so the platform address is read from config
        // before the feedback screen is built alone, without MainActivity.
        TestHost.startServers();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals("https://127.0.0.1:8090/", Constant.PLATFORM_SERVER_URL);
        return Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @Test
    public void feedbackInputRules() throws Exception {
        FeedbackActivity feedback = feedbackScreen();
        EditText msg = feedback.findViewById(R.id.feedback_msg);
        EditText phone = feedback.findViewById(R.id.feedback_phone);
        TextView counter = feedback.findViewById(R.id.tv_suggestion_hint_tag);
        // 150 characters leave 50 of the 200 allowed, which the counter shows.
        msg.setText(new String(new char[150]).replace('\0', 'a'));
        assertEquals(str(R.string.suggestion_fragment_suggestion_hint_tag_2, 50), counter.getText().toString());
        // 230 characters are cut to 200 by the field, and the counter reaches 0.
        msg.setText(new String(new char[230]).replace('\0', 'b'));
        assertEquals(200, msg.getText().length());
        assertEquals(str(R.string.suggestion_fragment_suggestion_hint_tag_2, 0), counter.getText().toString());

        int before = TestHost.platform.feedbacks().size();
        // Each case is message, phone and expected toast: an empty message, an empty phone, then
        // four phone numbers refused for their format.
        String[][] cases = {
                {"", "13812345678", str(R.string.feedback_msg_not_null)},
                {"hello", "", str(R.string.feedback_phone_null)},
                {"hello", "15412345678", str(R.string.feedback_phone_not_correct)},
                {"hello", "+8613812345678", str(R.string.feedback_phone_not_correct)},
                {"hello", "1381234567", str(R.string.feedback_phone_not_correct)},
                {"hello", "12812345678", str(R.string.feedback_phone_not_correct)},
        };
        for (String[] c : cases) {
            // The toast log is reset each round so the latest toast comes from this submit; the
            // phone is used as the assertion message to name a failing case.
            ShadowToast.reset();
            msg.setText(c[0]);
            phone.setText(c[1]);
            feedback.findViewById(R.id.feedback_submit).performClick();
            assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // After all rejected inputs the screen stays, no dialog appeared and nothing reached the
        // platform.
        assertFalse(feedback.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, TestHost.platform.feedbacks().size());
    }

    @Test
    public void feedbackFailureKeepsTheScreen() throws Exception {
        FeedbackActivity feedback = feedbackScreen();
        ((EditText) feedback.findViewById(R.id.feedback_msg)).setText("hello");
        ((EditText) feedback.findViewById(R.id.feedback_phone)).setText("17712345678");
        // Stopping TestHost.platform makes the submit fail; the finally block starts it again even
        // if the wait fails, so later tests find it running.
        TestHost.platform.stop();
        try {
            feedback.findViewById(R.id.feedback_submit).performClick();
            // The failure toast joins the failed text and error code 0 with a comma.
            waitForToast(str(R.string.feedback_submit_failed) + "," + str(R.string.error_code, "0"));
        } finally {
            TestHost.platform.start();
        }
        assertFalse(feedback.isFinishing());
    }
}

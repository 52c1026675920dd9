/*
 * Drives the Camera tab of MainActivity under Robolectric against the `dashcam` object reached
 * through static imports. setUp runs freshProcess and then launches a new activity for each test,
 * and tearDown calls end. Each test clicks views and then idles the main looper until the dashcam
 * or the UI reaches the expected state. On the dashcam side the tests read and push live streams,
 * settings, media names and notifications through the shared `dashcam` object. On the app side
 * they check the player, toasts, dialogs and started intents. Private helpers turn device paths
 * into download URLs, file names into the latest-capture hint, and picker ratios into pixel
 * margins for the horizon line.
 */
package com.hikvision.automobile.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.*;
import android.widget.*;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.*;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.*;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.Dashcam;

import static com.hikvision.automobile.TestHost.*;
import static com.hikvision.automobile.camera.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Camera tab's jobs from MainActivity connected to the stand-in dashcam (AppStart). */
@RunWith(RobolectricTestRunner.class)
public class CameraTabTest {
    /**
     * Activity launched in setUp for each test; flag, lineMargin and latestHint read its window
     * and resources, so they only work after setUp has run.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        mMain = launch();
    }

    @After
    public void tearDown() {
        end();
    }

    @Test
    public void livePreviewStartsAndStopsOnTabChange() throws Exception {
        // Before any click the preview is idle: the play button and the cover over the surface are
        // both shown.
        assertTrue(shown(R.id.camera_play) && shown(R.id.surface_cover));
        click(R.id.camera_play);
        assertFalse(shown(R.id.surface_cover) || shown(R.id.camera_play));
        // Starting the preview shows the horizon line and sets the keep-screen-on bit, which
        // flag() tests in the window's attribute flags.
        assertTrue(shown(R.id.red_line) && flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The port plays what the dashcam sends on channel 1: its newest loop recording (the length is that clip's).
        idleUntil(() -> serving(1), 5000);
        // A played time above zero means frames reached the port; getFileTime is compared in
        // seconds, so NORMAL_MS is divided by 1000 (a 60000 ms clip gives 60).
        Player player = Player.getInstance();
        int port = playerPort();
        idleUntil(() -> player.getPlayedTime(port) > 0, 5000);
        assertEquals(Dashcam.NORMAL_MS / 1000, player.getFileTime(port));

        ((TabLayout) mMain.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Selecting tab 1 posts work to the main looper; idling runs it so the stopped preview is
        // visible to the asserts that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.surface_cover).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.camera_play).getVisibility());
        assertEquals(View.GONE, view(R.id.red_line).getVisibility());
        assertFalse(flag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The dashcam stops serving on its own schedule, so its list of live streams is polled
        // until it is empty.
        idleUntil(() -> dashcam.liveStreams().isEmpty(), 5000);
    }

    @Test
    public void switchChannelWhenSecondCameraIsIn() {
        click(R.id.camera_play);
        // With one camera the switch button stays hidden even while previewing.
        assertFalse(shown(R.id.btn_switch_channel));
        dashcam.setSetting("sec_camera_alive", "on"); // a second camera is in: the dashcam has two streams
        dashcam.notify("camera", "tvi_in");
        // After tvi_in the test waits for the play button to show again, then starts the preview a
        // second time so it picks up both streams.
        idleUntil(() -> shown(R.id.camera_play), 5000);
        click(R.id.camera_play);
        assertTrue(shown(R.id.btn_switch_channel));
        idleUntil(() -> !shown(R.id.surface_cover), 3000);
        click(R.id.btn_switch_channel);
        // The switch button is disabled at once and must be enabled again within 4 s of looper
        // time after channel 2 is served.
        assertFalse(view(R.id.btn_switch_channel).isEnabled());
        idleUntil(() -> serving(2), 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(view(R.id.btn_switch_channel).isEnabled());
        // Unplugged while channel 2 plays: the preview stops, and starts again on channel 1.
        dashcam.setSetting("sec_camera_alive", "off");
        dashcam.notify("camera", "tvi_out");
        // Constant.SEC_CAMERA_ALIVE holds the app's copy of the dashcam setting; waiting for "off"
        // ensures the unplug was handled before play is clicked again.
        idleUntil(() -> "off".equals(Constant.SEC_CAMERA_ALIVE), 5000);
        click(R.id.camera_play);
        idleUntil(() -> serving(1), 3000);
        assertFalse(shown(R.id.btn_switch_channel));
    }

    @Test
    public void takePhoto() {
        // The count is taken before the click, so the test works whatever number of photos the
        // dashcam starts with.
        int before = photos().size();
        click(R.id.btn_capture);
        idleUntil(() -> toasted(R.string.take_photo_success), 5000);
        assertEquals(before + 1, photos().size());
        // The hint must name the first entry of photos(), the photo just taken.
        assertEquals(latestHint(photos().get(0)), text(R.id.tv_latest));
        // A photo gets no play icon, and no dialog is left open after the capture.
        assertFalse(shown(R.id.iv_latest_play) || dialogShown());
        // Glide puts the photo's thumbnail, fetched from the dashcam, in place of the placeholder.
        ImageView thumb = (ImageView) view(R.id.iv_latest);
        // The drawable reports img_screenshot while the placeholder is shown, so polling until it
        // differs waits for the loaded thumbnail.
        idleUntil(() -> shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.img_screenshot, 5000);
    }

    @Test
    public void eventRecord() {
        click(R.id.btn_record);
        // Once recording starts the record button is disabled, and capture and playback are
        // disabled with it.
        idleUntil(() -> !view(R.id.btn_record).isEnabled(), 5000);
        assertTrue(shown(R.id.tv_record_time));
        assertFalse(view(R.id.btn_capture).isEnabled() || view(R.id.btn_playback).isEnabled());
        // The dashcam writes the clip and tells of it: the latest tile shows it with a play icon.
        idleUntil(() -> shown(R.id.iv_latest_play), 5000);
        assertEquals(latestHint(dashcam.mediaNames(Dashcam.EVENT_PATH).get(0)), text(R.id.tv_latest));
        // The counter runs to 6 s, then the buttons come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of looper time the counter reads 00:02 to 00:05; a range is used because the
        // counter may already have run while the earlier polls idled.
        assertTrue(text(R.id.tv_record_time).matches("00:0[2-5]"));
        // Five more seconds brings the total past the 6 s end, so the buttons are enabled again
        // and the counter is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(view(R.id.btn_record).isEnabled() && view(R.id.btn_capture).isEnabled());
        assertFalse(shown(R.id.tv_record_time));
    }

    @Test
    public void playBackLoopRecordings() {
        click(R.id.btn_playback);
        // A waiting dialog shows while the list of loop recordings is fetched, and it closes
        // before the player is started.
        assertTrue(dialogShown());
        idleUntil(() -> !dialogShown(), 5000);
        Intent play = started(mMain);
        List<String> names = dashcam.mediaNames(Dashcam.NORMAL_PATH);
        assertEquals(HikPlayActivity.class.getName(), play.getComponent().getClassName());
        // The clip opened is the first name from mediaNames, passed as its download URL built by
        // url().
        assertEquals(url(Dashcam.NORMAL_PATH + "/" + names.get(0)), play.getStringExtra("mediaPath"));
        List<String> all = play.getStringArrayListExtra("mediaPaths");
        // The list holds 20 paths in the same order as mediaNames, so entry 19 matches the
        // twentieth name.
        assertEquals(20, all.size());
        assertEquals(url(Dashcam.NORMAL_PATH + "/" + names.get(19)), all.get(19));
        assertTrue(play.getBooleanExtra("autoPlay", false));
    }

    @Test
    public void playBackWithoutLoopRecordingsWarns() {
        // Deleting every file in the loop-recording folder on the dashcam's card leaves playback
        // nothing to open.
        for (File f : dashcam.cardFile(Dashcam.NORMAL_PATH).listFiles()) {
            f.delete();
        }
        click(R.id.btn_playback);
        idleUntil(() -> toasted(R.string.no_latest_video), 5000);
        // started returns null because no activity was started, so the warning takes the player's
        // place.
        assertNull(started(mMain));
    }

    @Test
    public void openLatestCapture() {
        // With nothing captured yet, tapping the latest tile opens nothing.
        click(R.id.rl_latest);
        assertNull(started(mMain));
        // The dashcam saved a clip by itself (after a bump, say) and tells of it.
        String clip = Dashcam.EVENT_PATH + "/" + dashcam.mediaNames(Dashcam.EVENT_PATH).get(0);
        dashcam.notify("file_new", clip);
        idleUntil(() -> shown(R.id.iv_latest_play), 5000);
        click(R.id.rl_latest);
        Intent open = started(mMain);
        assertEquals(HikPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url(clip), open.getStringExtra("mediaPath"));

        // A photo_taken notice replaces the clip in the tile; the play icon going away shows the
        // change, and a tap then opens the image viewer instead of the player.
        String photo = Dashcam.PHOTO_PATH + "/" + photos().get(0);
        dashcam.notify("photo_taken", photo);
        idleUntil(() -> !shown(R.id.iv_latest_play), 5000);
        click(R.id.rl_latest);
        open = started(mMain);
        assertEquals(ImageViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url(photo), open.getStringExtra("mediaPath"));
    }

    @Test
    public void muteAndUnmuteDevice() {
        ImageView voice = (ImageView) view(R.id.btn_voice_preview);
        assertEquals(R.drawable.btn_sound_bg, shadowOf(voice.getDrawable()).getCreatedFromResId());
        // Each pass toggles the sound, first to off with the silence icon and then back to on with
        // the sound icon, and the dashcam's sound_switch must follow each time.
        for (String sound : new String[]{"off", "on"}) {
            click(R.id.btn_voice_preview);
            assertTrue(dialogShown());
            idleUntil(() -> !dialogShown(), 5000);
            assertEquals(sound, dashcam.setting("sound_switch"));
            assertEquals(sound.equals("on") ? R.drawable.btn_sound_bg : R.drawable.btn_silence_bg,
                    shadowOf(voice.getDrawable()).getCreatedFromResId());
        }
        // The session is down: the change cannot be sent, and its dialog closes.
        AmbaUtil.getInstance().endClient();
        // Ending the client does not take effect at once, so isClientEnable is polled.
        idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 5000);
        click(R.id.btn_voice_preview);
        idleUntil(() -> !dialogShown(), 5000);
        // The icon stays on sound because the change was never applied.
        assertEquals(R.drawable.btn_sound_bg, shadowOf(voice.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void fullScreenPreview() {
        click(R.id.camera_play);
        click(R.id.btn_zoom_preview);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mMain.getRequestedOrientation());
        assertTrue(flag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertFalse(shown(R.id.camera_title) || mMain.findViewById(R.id.tab_layout).isShown());
        assertTrue(shown(R.id.btn_preview_camera) && shown(R.id.switch_camera));
        // Each tap on the surface toggles both bars of the full-screen view.
        click(R.id.player_surface);
        assertFalse(shown(R.id.rl_bottom_bar_preview) || shown(R.id.rl_top_bar_preview));
        click(R.id.player_surface);
        assertTrue(shown(R.id.rl_bottom_bar_preview) && shown(R.id.rl_top_bar_preview));
        // Back from full screen only leaves full screen: portrait and the tab bar return and the
        // exit toast is not shown.
        mMain.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mMain.getRequestedOrientation());
        assertFalse(flag(WindowManager.LayoutParams.FLAG_FULLSCREEN) || shown(R.id.btn_preview_camera));
        assertTrue(shown(R.id.camera_title) && mMain.findViewById(R.id.tab_layout).isShown());
        assertFalse(toasted(R.string.click_exit_app));
    }

    @Test
    public void horizonLineMovedAndConfirmed() throws Exception {
        PopupWindow popup = openLinePopup();
        NumberPicker picker = (NumberPicker) popup.getContentView().findViewById(R.id.np_line);
        // The picker opens at the stored ratio of 60.
        assertEquals(60, picker.getValue());
        move(picker, 70);
        // Moving the picker moves the line at once: ratio 70 gives a top margin of 200 * 70 / 100
        // = 140 dp in pixels.
        assertEquals(lineMargin(70), lineMargin());
        // Confirm sends the ratio to the dashcam, stores it under horizontal_line_ratio and closes
        // the popup.
        tap(popup, R.id.btn_line_confirm);
        idleUntil(() -> "70".equals(dashcam.setting("horizonline")), 5000);
        assertEquals(70, PreferencesUtils.getInt(mMain, "horizontal_line_ratio", 0));
        assertFalse(popup.isShowing());

        // The toggle hides the line, and is kept at once.
        click(R.id.camera_play);
        assertTrue(shown(R.id.red_line));
        // The default of true in the read below makes a missing key fail the check, so the false
        // must really have been written.
        tap(openLinePopup(), R.id.tb_line);
        assertFalse(shown(R.id.red_line));
        assertFalse(PreferencesUtils.getBoolean(mMain, "horizontal_line_shown", true));
    }

    @Test
    public void horizonLineConfirmedUnmovedSendsStoredValueAndCancelRestores() throws Exception {
        // The dashcam holds 45 while the app stores 60; confirming without moving the picker sends
        // the app's 60.
        dashcam.setSetting("horizonline", "45");
        tap(openLinePopup(), R.id.btn_line_confirm);
        idleUntil(() -> "60".equals(dashcam.setting("horizonline")), 5000);

        PopupWindow popup = openLinePopup();
        move((NumberPicker) popup.getContentView().findViewById(R.id.np_line), 50);
        assertEquals(lineMargin(50), lineMargin());
        // Cancel puts the line back at the stored 60 and leaves the preference unchanged.
        tap(popup, R.id.btn_line_cancel);
        assertEquals(lineMargin(60), lineMargin());
        assertEquals(60, PreferencesUtils.getInt(mMain, "horizontal_line_ratio", 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void openSettingsOnlyWhileConnected() {
        click(R.id.ib_setting);
        // screen() gives the class name of the activity MainActivity started.
        assertEquals(SettingActivity.class.getName(), screen(mMain));

        // The session is down: no photo, no settings.
        AmbaUtil.getInstance().endClient();
        idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 5000);
        click(R.id.btn_capture);
        idleUntil(() -> toasted(R.string.take_photo_failed), 5000);
        // The dashcam must not have received message 769, so the capture fails before anything is
        // sent.
        assertFalse(received(769));
        click(R.id.ib_setting);
        assertTrue(toasted(R.string.camera_not_connected));
        assertNull(started(mMain));
    }

    private PopupWindow openLinePopup() {
        click(R.id.ib_line);
        // The popup is not in the activity's view tree, so it is fetched as the application's most
        // recent PopupWindow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** True while the dashcam sends the live stream of camera ch, and no other. */
    private static boolean serving(int ch) {
        // Equality with a one-element list means exactly one stream is live: ch 2 must give only
        // "/ch2/sub/av_stream".
        return dashcam.liveStreams().equals(Collections.singletonList("/ch" + ch + "/sub/av_stream"));
    }

    private boolean flag(int flag) {
        // Non-zero when any bit of the given flag is set in the window's current attributes.
        return (mMain.getWindow().getAttributes().flags & flag) != 0;
    }

    private int lineMargin() {
        return ((ViewGroup.MarginLayoutParams) view(R.id.red_line).getLayoutParams()).topMargin;
    }

    private int lineMargin(int ratio) {
        // The line's full travel is 200 dp: ratio 60 maps to 120 dp, converted with dip2px at the
        // test display's density.
        return TranslateUtil.dip2px(mMain, 200f * ratio / 100);
    }

    /** The user turns the picker to value; the picker tells its listener, as on a scroll. */
    private static void move(NumberPicker picker, int value) throws Exception {
        // setValueInternal is not public, so it is reached by reflection; passing true makes the
        // picker call its OnValueChangedListener, which setValue does not do.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(picker, value, true);
    }

    private static List<String> photos() {
        return dashcam.mediaNames(Dashcam.PHOTO_PATH);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** "Latest: yyyy-MM-dd HH:mm:ss" from a name X_yyyyMMdd_HHmmss.ext. */
    private String latestHint(String name) {
        // Skips the first two characters and keeps 15: d[0,4) is the year, [4,6) the month, [6,8)
        // the day, index 8 the underscore, and [9,15) the hours, minutes and seconds, all put into
        // new_capture_hint.
        String d = name.substring(2, 17);
        return mMain.getString(R.string.new_capture_hint, d.substring(0, 4) + "-" + d.substring(4, 6) + "-"
                + d.substring(6, 8) + " " + d.substring(9, 11) + ":" + d.substring(11, 13) + ":" + d.substring(13, 15));
    }

    private static String url(String devicePath) {
        // Download URL the app is expected to use: Config.DEVICE_IP, then /SMCAR/DOWNLOAD, then
        // the device path, which starts with a slash.
        return "http://" + Config.DEVICE_IP + "/SMCAR/DOWNLOAD" + devicePath;
    }
}

/*
 * Drives the clip screen under Robolectric with the test servers running. Each test first copies a
 * card video into a local folder and registers fake frames so the thumbnail strip fills. The tests
 * then check four things: how scrolling the strip moves a clip window, how the share button cuts
 * that window into a cache file, how the share popup's Youku button leads through warning dialogs
 * and a token screen to an upload, and how a cancelled upload or a refused token is handled. The
 * helpers share state only through the popup and dialog Robolectric saw last and through the
 * preference holding the access token.
 */
package com.hikvision.automobile.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.GetYoukuTokenActivity;
import com.hikvision.automobile.activity.HikPlayClipActivity;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.MediaPlayer.PlayM4.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.hikvision.automobile.constant.Config.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Dashcam.EVENT_PATH;
import static standin.Dashcam.NORMAL_PATH;

/** The jobs of the clip screen (HikPlayClipActivity): window, native cut, Youku upload. */
@RunWith(RobolectricTestRunner.class)
public class HikPlayClipActivityTest extends MediaScreens {

    /** The clip screen as the player's share opens it, with the local copy of the newest video of a card folder. */
    private HikPlayClipActivity clip(String folder, String localDir, int extraBytes) throws Exception {
        // Started first because copyLocal below lists the card folder through TestHost.dashcam.
        TestHost.startServers();
        // Index 0 is the newest file of the folder; the returned path is the copy inside localDir.
        String path = copyLocal(folder, 0, localDir);
        // Opened in append mode, so extraBytes zero bytes go after the video's data; with 0 the
        // file is left unchanged.
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(new byte[extraBytes]);
        }
        // the video's frames for the thumbnail strip, one every 4 s
        for (int s = 0; s < 60; s += 4) {
            // Frame times are in microseconds: s = 0, 4, ..., 56 gives fifteen frames at 0,
            // 4000000, ..., 56000000.
            ShadowMediaMetadataRetriever.addFrame(path, s * 1000000L, Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        }
        // No paths list is passed, so only the mediaPath extra is set.
        HikPlayClipActivity a = open(HikPlayClipActivity.class, path, null);
        RecyclerView rv = a.findViewById(R.id.rv_video_thumbs);
        // Waits up to 5 s for more than two laid-out children, so thumbnails are in place before a
        // test scrolls or counts them.
        TestHost.idleUntil(() -> rv.getChildCount() > 2, 5000);
        return a;
    }

    private static PopupWindow popup() {
        // The last popup the application showed; it can be an older one or null, so callers check
        // isShowing where that matters.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void youku() {
        // The share popup must already be on screen, since the tap goes to the latest popup.
        TestHost.tap(popup(), R.id.btn_youku_share);
    }

    /** Scrolls the thumbnail strip by dx px; returns the window's start second once it stops. */
    private static int scroll(HikPlayClipActivity a, int dx) {
        RecyclerView rv = a.findViewById(R.id.rv_video_thumbs);
        // The start label is read before scrolling so the wait can tell the scroll's update from
        // the old value; a scroll that leaves the label unchanged keeps waiting until the 5 s
        // limit.
        String before = text(a, R.id.tv_current_time);
        rv.smoothScrollBy(dx, 0);
        TestHost.idleUntil(() -> rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && !text(a, R.id.tv_current_time).equals(before), 5000);
        return seconds(a, R.id.tv_current_time);
    }

    private static int seconds(HikPlayClipActivity a, int id) {
        // Parses hh:mm:ss into seconds, e.g. "00:01:00" gives 0*3600 + 1*60 + 0 = 60; a label
        // without three colon-separated fields throws.
        String[] f = text(a, id).split(":");
        return Integer.parseInt(f[0]) * 3600 + Integer.parseInt(f[1]) * 60 + Integer.parseInt(f[2]);
    }

    @Test
    public void picksSixteenSecondWindowFromThumbnails() throws Exception {
        HikPlayClipActivity a = clip(NORMAL_PATH, NORMAL_DOWNLOAD_PATH, 0);
        assertEquals("00:00:00", text(a, R.id.tv_current_time));
        assertEquals("00:00:16", text(a, R.id.tv_total_time));
        // a thumbnail every 4 s of the 60 s video, saved in the cache
        assertEquals(15 + 2, ((RecyclerView) a.findViewById(R.id.rv_video_thumbs)).getAdapter().getItemCount());
        // Waiting for 14.jpg in a cache folder named after the device file shows the thumbnails
        // were written to the cache.
        String name = name(devicePath(NORMAL_PATH, 0));
        TestHost.idleUntil(() -> new File(CACHE_PATH + name.replace(".MP4", "/14.jpg")).exists(), 5000);
        // One thumbnail's width in px; scrolling by it moves the window by one 4 s frame step.
        int w = a.getResources().getDimensionPixelSize(R.dimen.thumb_gallery_item_width);
        // The exact start depends on where the strip settles, so the later checks are offsets from
        // it.
        int start = scroll(a, 2 * w);
        assertEquals(start + 16, seconds(a, R.id.tv_total_time));
        // Three more widths move the start 3 × 4 = 12 s, and the end stays 16 s behind it: start +
        // 12 + 16 = start + 28.
        assertEquals(start + 12, scroll(a, 3 * w));
        assertEquals(start + 28, seconds(a, R.id.tv_total_time));
        // playback jumps to the window's start
        int played = Player.getInstance().getPlayedTime((Integer) field(a, "port"));
        // The played time may trail the window's start by a second, so either start + 12 or start
        // + 13 passes.
        assertTrue(played + "", played >= start + 12 && played <= start + 13);
        // at the end the window stops at the video's length
        assertTrue(scroll(a, 100 * w) > 44);
        // Far past the end, the window's end is held at the 60 s length, which is why the start
        // was above 60 − 16 = 44.
        assertEquals("00:01:00", text(a, R.id.tv_total_time));
    }

    @Test
    public void cutsWindowWithNativeEditorAfterAFailedCut() throws Exception {
        HikPlayClipActivity a = clip(NORMAL_PATH, NORMAL_DOWNLOAD_PATH, 0);
        // the window at the video's end, shorter than 16 s
        int start = scroll(a, 100 * a.getResources().getDimensionPixelSize(R.dimen.thumb_gallery_item_width));
        // The held window's length in seconds, under 16 because the start passed 44.
        int window = seconds(a, R.id.tv_total_time) - start;
        // the clip file cannot be written while a folder has its name: the failure is told
        File des = new File(CACHE_PATH + "clip_des.mp4");
        // A folder at the clip's output path keeps the cut from creating its file.
        des.mkdirs();
        click(a, R.id.btn_share_clip);
        waitToast(a.getString(R.string.video_cut_failed));
        // A failed cut opens no share popup.
        assertNull(popup());
        // With the folder gone, the second press can write the clip.
        des.delete();
        click(a, R.id.btn_share_clip);
        waitToast(a.getString(R.string.video_cut_success));
        // the clip's length, as the player reads it, is the window's
        Player player = Player.getInstance();
        // A separate port opens the clip; getFileTime gives its length in seconds, and freePort
        // releases the port afterwards.
        int port = player.getPort();
        assertTrue(player.openFile(port, des.getPath()));
        assertEquals(window, player.getFileTime(port));
        player.freePort(port);
        assertTrue(popup().isShowing());
        assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.btn_youku_share).getVisibility());
        // The clip's popup offers Youku and hides WeChat.
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.btn_wechat_share).getVisibility());
    }

    @Test
    public void uploadsClipToYoukuAfterSignIn() throws Exception {
        HikPlayClipActivity a = clip(NORMAL_PATH, NORMAL_DOWNLOAD_PATH, 0);
        File host = new File(TestHost.DIR, "host/youku");
        // Emptied so that listFiles()[0] below can only be this test's upload.
        TestHost.deleteAll(host);
        // On the dashcam's Wi-Fi, the first dialog warns that sharing leaves the device.
        TestHost.joinDashcamWifi();
        click(a, R.id.btn_share_clip);
        // Up to 10 s, because the cut runs before the popup appears.
        TestHost.idleUntil(() -> popup() != null && popup().isShowing(), 10000);
        youku();
        assertEquals(a.getString(R.string.share_to_disconnect_device), dialogText(R.id.confirm_content));
        clickInDialog(R.id.dialog_confirm);
        // the phone also has mobile data: the user is warned first
        assertEquals(a.getString(R.string.youku_upload_mobile), dialogText(R.id.confirm_content));
        clickInDialog(R.id.dialog_confirm);
        // Robolectric records the token screen's start instead of launching it, so the test builds
        // that screen from the recorded intent.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GetYoukuTokenActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(HikPlayClipActivity.REQUEST_CODE_GET_YOUKU_TOKEN, r.requestCode);
        GetYoukuTokenActivity t = Robolectric.buildActivity(GetYoukuTokenActivity.class, r.intent).setup().get();
        ((EditText) t.findViewById(R.id.et_youku_token)).setText("token-1");
        click(t, R.id.btn_youku_token_ok);
        // Hands the token screen's result back to the clip screen, which stores the token and
        // starts the upload.
        shadowOf(a).receiveResult(r.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        waitToast(a.getString(R.string.youku_upload_success));
        assertEquals("100%", dialogText(R.id.tv_download_value));
        assertEquals("token-1", PreferencesUtils.getString(a, "youku_access_token"));
        // the host stored the clip
        assertArrayEquals(bytes(new File(CACHE_PATH + "clip_des.mp4")), bytes(host.listFiles()[0]));
    }

    @Test
    public void shortVideoWholeWithSavedTokenCancelAndRefusedTokenAsksSignIn() throws Exception {
        // a 10 s video, 8 MB to watch its upload run; shared whole, uncut
        HikPlayClipActivity a = clip(EVENT_PATH, EVENT_DOWNLOAD_PATH, 8 << 20);
        // With a saved token the upload starts without the sign-in screen.
        PreferencesUtils.putString(a, "youku_access_token", "token-1");
        click(a, R.id.btn_share_clip);
        // A video no longer than the window is shared as it is: no cut toast and no clip file.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new File(CACHE_PATH + "clip_des.mp4").exists());
        youku();
        clickInDialog(R.id.dialog_confirm); // mobile data warning
        assertNull("no sign-in with a saved token", shadowOf(a).getNextStartedActivityForResult());
        // Waits until progress shows, so the cancel hits a running upload.
        TestHost.idleUntil(() -> dialogText(R.id.tv_download_value).length() > 0, 5000);
        clickInDialog(R.id.tv_download_cancel);
        // The shown value is kept and 2 s of real time pass; a cancelled upload neither reports
        // success nor moves its progress.
        String shown = dialogText(R.id.tv_download_value);
        idleFor(2000);
        assertNotEquals(a.getString(R.string.youku_upload_success), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, dialogText(R.id.tv_download_value));
        // a token the service refuses (code 1008; the stand-in refuses an empty one): sign in again
        PreferencesUtils.putString(a, "youku_access_token", "");
        click(a, R.id.btn_share_clip);
        youku();
        clickInDialog(R.id.dialog_confirm);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The sign-in returns OK with an empty token.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", ""));
        waitToast(a.getString(R.string.youku_upload_failed));
        // After the failure toast the clip screen starts the token screen again.
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GetYoukuTokenActivity.class.getName(), r.intent.getComponent().getClassName());
    }
}

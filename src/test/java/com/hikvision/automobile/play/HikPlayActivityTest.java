/*
 * Exercises HikPlayActivity's playback jobs under Robolectric: streaming a dashcam recording by
 * URL, playing local copies, pausing and seeking, next and previous with wrap-around, full screen,
 * the GPS route and address, download, cancel, delete and share. Tests first start TestHost's
 * servers or launch the app, set up files with inherited helpers such as copyLocal and card, open
 * the player with an intent or a path and list, then poll shown times, visibility and toasts
 * through TestHost.idleUntil. Times are read as HH:MM:SS text from the landscape views in TOTAL
 * and CURRENT.
 */
package com.hikvision.automobile.play;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.hikvision.automobile.*;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.HikPlayClipActivity;
import com.hikvision.automobile.settings.SettingHost;
import com.hikvision.automobile.utils.AmbaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static com.hikvision.automobile.constant.Config.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Dashcam.*;

/** The jobs of the video player (HikPlayActivity), against the stand-in dashcam, player and stream client. */
@RunWith(RobolectricTestRunner.class)
public class HikPlayActivityTest extends MediaScreens {
    /**
     * Landscape views for the length and the playing position, both read as HH:MM:SS text.
     */
    private static final int TOTAL = R.id.tv_total_time_landscape, CURRENT = R.id.tv_current_time_landscape;

    /** Streams the newest loop recording, opened from the album grid, until its length shows. */
    private HikPlayActivity stream(boolean autoPlay) {
        // The first loop-recording URL is played and the first two form the list that next and
        // previous walk; PARAM_AUTO_PLAY is set from the argument.
        Intent i = new Intent().putExtra(HikPlayActivity.PARAM_AUTO_PLAY, autoPlay).putExtra("mediaPath",
                urls(NORMAL_PATH, 1).get(0)).putStringArrayListExtra("mediaPaths", new ArrayList<>(urls(NORMAL_PATH, 2)));
        HikPlayActivity a = open(HikPlayActivity.class, i);
        // Ready once the 60 s length appears, waiting up to 10 s.
        TestHost.idleUntil(() -> text(a, TOTAL).equals("00:01:00"), 10000);
        return a;
    }

    /** Drags the seek bar to a second. */
    private static void seek(HikPlayActivity a, int second) {
        SeekBar sb = a.findViewById(R.id.progress_bar_landscape);
        // Calls the listener's start and stop around setProgress, as a finger drag would; these
        // tests treat the progress value as seconds.
        shadowOf(sb).getOnSeekBarChangeListener().onStartTrackingTouch(sb);
        sb.setProgress(second);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
    }

    private static void waitTime(HikPlayActivity a, String atLeast) {
        // String comparison works because the time text is zero-padded and fixed width, so
        // 00:00:57 sorts after 00:00:09 both as text and as time.
        TestHost.idleUntil(() -> text(a, CURRENT).compareTo(atLeast) >= 0, 8000);
    }

    @Test
    public void streamsDashcamVideoThenSeeksAndAutoPlaysNext() throws Exception {
        TestHost.startServers();
        TestHost.joinDashcamWifi();
        // the length comes from the streamed file's mvhd box (60 s)
        HikPlayActivity a = stream(true);
        // A streamed file can be downloaded and seeked, but has no delete button and no map.
        assertTrue(enabled(a, R.id.btn_bottom_download) && enabled(a, R.id.progress_bar_landscape));
        assertEquals(View.GONE, visibility(a, R.id.ib_play_delete));
        assertEquals(View.GONE, visibility(a, R.id.mapview));
        // Seeking to 57 of 60 s leaves about 3 s before the end.
        seek(a, 57);
        waitTime(a, "00:00:57");
        // at the end the next file streams from its start
        TestHost.idleUntil(() -> text(a, CURRENT).equals("00:00:01"), 10000);
        // The center play button stays hidden because the next file plays on its own.
        assertEquals(View.GONE, visibility(a, R.id.btn_center_play));
    }

    @Test
    public void playsDownloadedCopyOfUrlEventFolderFirst() throws Exception {
        TestHost.startServers();
        String url = urls(NORMAL_PATH, 1).get(0);
        // A 60 s local copy in the normal download folder.
        copyLocal(NORMAL_PATH, 0, NORMAL_DOWNLOAD_PATH);
        // a 10 s event recording under the same name in the event folder
        File event = new File(EVENT_DOWNLOAD_PATH + name(url));
        new File(EVENT_DOWNLOAD_PATH).mkdirs();
        Files.copy(card(devicePath(EVENT_PATH, 0)).toPath(), event.toPath());
        HikPlayActivity a = open(HikPlayActivity.class, url, null);
        // The event-folder copy of the same name is played before the normal-folder copy: 10 s is
        // shown, not 60.
        assertEquals("00:00:10", text(a, TOTAL));
        event.delete();
        HikPlayActivity b = open(HikPlayActivity.class, url, null);
        // With the event copy deleted, the 60 s normal copy plays.
        assertEquals("00:01:00", text(b, TOTAL));
        // Neither screen offers download, since a local copy exists.
        assertFalse(enabled(a, R.id.btn_bottom_download) || enabled(b, R.id.btn_bottom_download));
        // opened as a dashcam file: no delete, and no map although the GPS file lies beside the copy
        assertEquals(View.GONE, visibility(b, R.id.ib_play_delete));
        assertEquals(View.GONE, visibility(b, R.id.mapview));
    }

    @Test
    public void psStreamLengthFromNameOrThmHeader() throws Exception {
        // the app reads the stream format from the dashcam's parameters (reply 3) while it connects
        SettingHost.launch("package_format=PS");
        // A copy whose name ends in _45 before the extension, expected to show 45 s.
        String n = devicePath(NORMAL_PATH, 0), named = NORMAL_PATH + "/N_20200101_120000_45.MP4";
        Files.copy(card(n).toPath(), card(named).toPath());
        HikPlayActivity a = open(HikPlayActivity.class, AmbaUtil.getHTTPUrl(named), null);
        assertEquals("00:00:45", text(a, TOTAL));
        // Playback moves on by at least one second.
        waitTime(a, "00:00:01");
        assertFalse("no seeking in PS streams", enabled(a, R.id.progress_bar_landscape));
        // no seconds in the name: the .thm header holds the length in ms at bytes 10..13
        try (RandomAccessFile thm = new RandomAccessFile(card(n.replace(".MP4", ".thm")), "rw")) {
            // writeInt stores 41600 big-endian in bytes 10 to 13; 41600 ms is 41.6 s, and the test
            // expects 00:00:42, so the fraction is not simply cut off.
            thm.seek(10);
            thm.writeInt(41600);
        }
        HikPlayActivity b = open(HikPlayActivity.class, AmbaUtil.getHTTPUrl(n), null);
        TestHost.idleUntil(() -> text(b, TOTAL).equals("00:00:42"), 5000);
    }

    @Test
    public void pauseSeekEndNextPreviousAndFullScreen() throws Exception {
        TestHost.startServers();
        // A 10 s event copy and a 60 s loop copy, played as a two-item list starting with the
        // event.
        String e = copyLocal(EVENT_PATH, 0, EVENT_DOWNLOAD_PATH);
        String n = copyLocal(NORMAL_PATH, 0, NORMAL_DOWNLOAD_PATH);
        HikPlayActivity a = open(HikPlayActivity.class, e, Arrays.asList(e, n));
        assertEquals("00:00:10", text(a, TOTAL));
        waitTime(a, "00:00:01");
        click(a, R.id.btn_pause);
        assertEquals(View.VISIBLE, visibility(a, R.id.tv_center_play));
        String paused = text(a, CURRENT);
        // After 1.5 s of idle time the position has not moved while paused.
        idleFor(1500);
        assertEquals(paused, text(a, CURRENT));
        // Resumes, then seeks near the 10 s end.
        click(a, R.id.btn_pause);
        seek(a, 8);
        waitTime(a, "00:00:08");
        // the end, without auto-play: stopped, back to zero
        TestHost.idleUntil(() -> visibility(a, R.id.btn_center_play) == View.VISIBLE, 5000);
        assertEquals("00:00:00", text(a, CURRENT));
        // Next goes to the 60 s loop copy.
        click(a, R.id.btn_next);
        assertEquals("00:01:00", text(a, TOTAL));
        click(a, R.id.btn_next);
        assertEquals("wraps to the first", "00:00:10", text(a, TOTAL));
        click(a, R.id.btn_previous);
        assertEquals("wraps to the last", "00:01:00", text(a, TOTAL));
        click(a, R.id.btn_zoom_out);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, visibility(a, R.id.ll_controller_bar));
        assertEquals(View.VISIBLE, visibility(a, R.id.ll_controller_bar_landscape));
        // Three seconds of idle main-looper time make the landscape controller bar INVISIBLE, not
        // GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, visibility(a, R.id.ll_controller_bar_landscape));
        click(a, R.id.btn_zoom_in);
        // Zooming back in returns to portrait and the portrait controller bar.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(a, R.id.ll_controller_bar));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void gpsRouteOfLocalVideoAfterLeavingDashcamWifi() throws Exception {
        TestHost.startServers();
        TestHost.joinDashcamWifi();
        String n = copyLocal(NORMAL_PATH, 0, NORMAL_DOWNLOAD_PATH);
        HikPlayActivity a = open(HikPlayActivity.class, n, Arrays.asList(n));
        // While on the dashcam's Wi-Fi, opening a local video first shows a confirm dialog with
        // the map_to_disconnect_device text.
        assertEquals(a.getString(R.string.map_to_disconnect_device), dialogText(R.id.confirm_content));
        clickInDialog(R.id.dialog_confirm);
        // the dotted route, drawn first: a point a second from the .gps records (1/360000 degree)
        Object overlays = field(((MapView) a.findViewById(R.id.mapview)).getMap(), "mOverlays");
        assertTrue(((List<?>) overlays).get(0) instanceof Polyline);
        List<LatLng> route = (List<LatLng>) field(a, "mBaiduPoints");
        // 60 points for the 60 s video, one per second.
        assertEquals(60, route.size());
        // Coordinates are record values divided by 360000; the last longitude is expected as
        // 43255836 plus 59 steps of 55 units.
        assertEquals(10898676 / 360000.0, route.get(0).latitude, 1e-9);
        assertEquals((43255836 + 59 * 55) / 360000.0, route.get(59).longitude, 1e-9);
        // the car's address: the place beside the route in the geocoder's table (stubs/baidu/places.txt)
        TestHost.idleUntil(() -> text(a, R.id.tv_location).equals("12 Harbour Road, Example City"), 5000);
        // With route and address in place, the map is visible.
        assertEquals(View.VISIBLE, visibility(a, R.id.mapview));
    }

    @Test
    public void gpsFileWithoutRecordsHidesMap() throws Exception {
        TestHost.startServers();
        String n = copyLocal(NORMAL_PATH, 0, NORMAL_DOWNLOAD_PATH);
        // Truncates the .gps file beside the copy to zero bytes.
        new FileOutputStream(n.replace(".MP4", ".gps")).close();
        HikPlayActivity a = open(HikPlayActivity.class, n, Arrays.asList(n));
        // The video still plays at 60 s; only the map and address are hidden.
        assertEquals("00:01:00", text(a, TOTAL));
        assertEquals(View.GONE, visibility(a, R.id.mapview));
        assertEquals(View.GONE, visibility(a, R.id.tv_location));
    }

    @Test
    public void streamTellsWhenCacheFileCannotBeOpened() throws Exception {
        TestHost.startServers();
        TestHost.joinDashcamWifi();
        // a folder, not empty, holds the cache file's name
        new File(CACHE_PATH + "tmp.txt/x").mkdirs();
        Intent i = new Intent().putExtra(HikPlayActivity.PARAM_AUTO_PLAY, true).putExtra("mediaPath", urls(NORMAL_PATH, 1).get(0));
        HikPlayActivity a = open(HikPlayActivity.class, i);
        // The player reports file_err by toast.
        waitToast(a.getString(R.string.file_err));
        // Removes the folder so later tests can create the cache file.
        TestHost.deleteAll(new File(CACHE_PATH + "tmp.txt"));
    }

    @Test
    public void downloadsStreamedVideoAndResumesFromLocalCopy() throws Exception {
        AppStart.launch();
        String n = devicePath(NORMAL_PATH, 0);
        // Opened with auto-play off.
        HikPlayActivity a = stream(false);
        seek(a, 20);
        waitTime(a, "00:00:20");
        click(a, R.id.btn_bottom_download);
        // Success is a toast of the file name, a space and the success text.
        waitToast(name(n) + " " + a.getString(R.string.download_success));
        // The download progress dialog shows a percentage.
        assertTrue(dialogText(R.id.tv_download_value).endsWith("%"));
        File local = new File(NORMAL_DOWNLOAD_PATH + name(n)), gps = new File(local.getPath().replace(".MP4", ".gps"));
        // The copy equals the card file byte for byte; the .gps side file is waited for, as it may
        // arrive after the video.
        assertArrayEquals(bytes(card(n)), bytes(local));
        TestHost.idleUntil(gps::exists, 5000);
        assertArrayEquals(bytes(card(n.replace(".MP4", ".gps"))), bytes(gps));
        // A media-scanner broadcast carries the local file's Uri, and download_begin carries its
        // name.
        assertEquals(Uri.fromFile(local), broadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData());
        assertEquals(name(n), broadcast("download_begin").getStringExtra("fileName"));
        // playback goes on from the local copy at the second it had reached
        assertFalse(enabled(a, R.id.btn_bottom_download));
        // The position must land between 20 and 29 s, so after the switch playback resumed near
        // where it was and not from zero.
        TestHost.idleUntil(() -> text(a, CURRENT).compareTo("00:00:20") >= 0 && text(a, CURRENT).compareTo("00:00:30") < 0, 8000);
    }

    @Test
    public void cancelOrFailedDownloadLeavesNoFiles() throws Exception {
        AppStart.launch();
        String n = devicePath(NORMAL_PATH, 0);
        HikPlayActivity a = stream(false);
        click(a, R.id.btn_bottom_download);
        // cancelled once the video (still under its tmp name), .thm and .gps arrived (the main thread held back)
        File dir = new File(NORMAL_DOWNLOAD_PATH);
        waitFiles(dir, 3, new File(dir, name(n) + "tmp"), card(n).length());
        clickInDialog(R.id.tv_download_cancel);
        // Idles the main looper so work posted by the cancel runs before the folder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling removes all three partial files and sends no download_begin broadcast.
        assertEquals(0, dir.list().length);
        assertTrue("streams again", enabled(a, R.id.btn_bottom_download));
        assertNull(broadcast("download_begin"));
        // the recording is gone from the card: the download fails and leaves nothing
        for (String ext : new String[]{".MP4", ".thm", ".gps"}) {
            // Deletes the recording and both side files from the card, so the next download has
            // nothing to fetch.
            card(n.replace(".MP4", ext)).delete();
        }
        click(a, R.id.btn_bottom_download);
        waitToast(name(n) + " " + a.getString(R.string.download_error));
        // The failed download leaves the folder empty and the download button enabled.
        assertEquals(0, dir.list().length);
        assertTrue(enabled(a, R.id.btn_bottom_download));
    }

    @Test
    public void deletesLocalVideoThumbAndGpsThenClosesWhenNoneLeft() throws Exception {
        TestHost.startServers();
        // Two local copies, listed as event then loop.
        String e = copyLocal(EVENT_PATH, 0, EVENT_DOWNLOAD_PATH);
        String n = copyLocal(NORMAL_PATH, 0, NORMAL_DOWNLOAD_PATH);
        HikPlayActivity a = open(HikPlayActivity.class, e, Arrays.asList(e, n));
        click(a, R.id.ib_play_delete);
        // The confirm text names the file being deleted.
        assertEquals(a.getString(R.string.delete_file_sure_with_name, name(e)), dialogText(R.id.confirm_content));
        clickInDialog(R.id.dialog_confirm);
        for (String ext : new String[]{".MP4", ".thm", ".gps"}) {
            // Only the event copy's .MP4, .thm and .gps are removed; the loop copy's three stay.
            assertFalse(ext, new File(e.replace(".MP4", ext)).exists());
            assertTrue(ext, new File(n.replace(".MP4", ext)).exists());
        }
        assertEquals(a.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        // The delete_single broadcast carries the deleted name.
        assertEquals(name(e), broadcast("delete_single").getStringExtra("fileName"));
        // the remaining video is next: the center button plays it
        click(a, R.id.btn_center_play);
        assertEquals("00:01:00", text(a, TOTAL));
        click(a, R.id.ib_play_delete);
        clickInDialog(R.id.dialog_confirm);
        assertFalse(new File(n).exists());
        // Deleting the last video in the list finishes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void deletingVideoOpenedWithoutListClosesScreen() throws Exception {
        TestHost.startServers();
        String n = copyLocal(NORMAL_PATH, 0, NORMAL_DOWNLOAD_PATH);
        // Opened with a null list, so the deleted file is the only one.
        HikPlayActivity a = open(HikPlayActivity.class, n, null);
        click(a, R.id.ib_play_delete);
        clickInDialog(R.id.dialog_confirm);
        assertFalse(new File(n).exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareOpensClipScreenWithLocalCopy() throws Exception {
        AppStart.launch();
        String n = devicePath(NORMAL_PATH, 0);
        HikPlayActivity a = stream(false);
        // streamed: downloaded first
        click(a, R.id.btn_bottom_share);
        // Share on a streamed file downloads it first, so the clip screen starts only after that,
        // waiting up to 10 s.
        TestHost.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent clip = shadowOf(a).getNextStartedActivity();
        assertEquals(HikPlayClipActivity.class.getName(), clip.getComponent().getClassName());
        // The clip screen gets the downloaded local path, whose bytes equal the card file.
        assertEquals(NORMAL_DOWNLOAD_PATH + name(n), clip.getStringExtra("mediaPath"));
        assertArrayEquals(bytes(card(n)), bytes(new File(NORMAL_DOWNLOAD_PATH + name(n))));
    }
}

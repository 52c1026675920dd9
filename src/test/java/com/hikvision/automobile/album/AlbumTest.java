/*
 * Checks the Album tab end to end against the dashcam server that TestHost starts. Each test
 * launches the app through AppStart, opens a tab and compares what the grid shows with the files
 * on the dashcam's card, read through Dashcam. Lists arrive asynchronously, so the helpers idle
 * the main looper until a condition on the views holds. They also find cells and day headers in
 * the grid and drive pulls with synthetic touch events. Downloads are read from Robolectric's
 * DownloadManager shadow, with destinations resolved by LegacyStorageRequest. EVENT, NORMAL and
 * IMAGE index the tabs, FOLDERS and LOCAL.
 */
package com.hikvision.automobile.album;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.activity.LocalFileActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.utils.AmbaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import standin.Dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Album tab: list, follow notifications, open, select and download, retry, red dot.
 * A tall screen shows a whole page of 20 in the grid, so pulling up needs no scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1800dp", shadows = AlbumTest.LegacyStorageRequest.class)
public class AlbumTest {
    /**
     * Tab indexes; the same number picks the album's child fragment in page() and the folder in
     * FOLDERS and LOCAL.
     */
    private static final int EVENT = 0, NORMAL = 1, IMAGE = 2;
    private static final String[] FOLDERS = {Dashcam.EVENT_PATH, Dashcam.NORMAL_PATH, Dashcam.PHOTO_PATH};
    /**
     * Phone folders for downloaded copies of each tab's files; the downloaded marks depend on what
     * is in them.
     */
    private static final String[] LOCAL = {com.hikvision.automobile.constant.Config.EVENT_DOWNLOAD_PATH,
            com.hikvision.automobile.constant.Config.NORMAL_DOWNLOAD_PATH, com.hikvision.automobile.constant.Config.IMG_DOWNLOAD_PATH};
    private MainActivity mMain;
    private AlbumFragment mAlbum;

    /** DownloadManager.Request as the app (targetSdkVersion 28, legacy storage) has it: any public folder may be named. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request mRequest;

        /**
         * Creates the public folder and sets the destination under it, so a request's
         * getDestination gives that folder plus subPath.
         */
        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return mRequest;
        }
    }

    /** No downloaded copies on the phone before or after a test. */
    @Before
    @After
    public void clearPhoneCopies() {
        // Runs before and after each test, so a copy left by one test cannot mark a cell
        // downloaded in the next.
        for (String dir : LOCAL) {
            TestHost.deleteAll(new File(dir));
        }
    }

    @After
    public void tearDown() {
        // Ends the client so no connection carries over into the next test.
        AmbaUtil.getInstance().endClient();
    }

    // ---------------------------------------------------------------- jobs

    /**
     * The event folder as a grid under its day headers, each cell with its time, thumbnail and downloaded mark, or
     * downloading mark while the player still fetches the file.
     */
    @Test
    public void listsFolderByDayWithThumbnailsAndDownloadedMark() throws Exception {
        mMain = AppStart.launch();
        // Card names, newest first, matching the grid order.
        List<String> names = names(EVENT);
        // Cell 1 gets a full copy on the phone and cell 2 only a name+"tmp" file, which must read
        // as still downloading; cell 0 has neither and shows no status.
        copyToPhone(EVENT, names.get(1));
        new File(LOCAL[EVENT], names.get(2) + "tmp").createNewFile();
        View page = openAlbum(EVENT, names.size());
        // One header per day, in the order the days first appear among the names.
        assertEquals(days(names), headers(page));
        assertEquals(times(names), cellTexts(page, R.id.tv_name));
        assertEquals(Arrays.asList("", str(R.string.downloaded), str(R.string.downloading)), cellTexts(page, R.id.tv_status));
        // each cell shows its own file's thumbnail, fetched from the dashcam
        TestHost.idleUntil(() -> cells(page).stream().allMatch(c -> thumb(c) != null), 10000);
        for (int i = 0; i < names.size(); i++) {
            // The .thm beside each .MP4 on the card is the expected thumbnail.
            byte[] thm = Files.readAllBytes(card(EVENT, names.get(i).replace(".MP4", ".thm")).toPath());
            Bitmap expected = BitmapFactory.decodeByteArray(thm, 0, thm.length);
            Bitmap shown = thumb(cells(page).get(i));
            // One pixel, at half width and a quarter height, is compared with a tolerance, since
            // the shown bitmap need not match the file exactly.
            assertSameColor(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 4),
                    shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
        }
    }

    /**
     * The lists follow the device: a photo and an event each reach only the list of their folder, then a deleted
     * file, SD card removed and inserted, format.
     */
    @Test
    public void listsFollowDeviceNotifications() throws Exception {
        mMain = AppStart.launch();
        View page = openAlbum(EVENT, Dashcam.EVENT_FILES);
        View photos = showTab(IMAGE, 20);
        // After request 769 the photo list must grow from 20 to 21 cells and match the newest 21
        // names on the card.
        AmbaUtil.getInstance().sendRequest(769, null, null);
        waitForCells(photos, 21);
        assertEquals(times(names(IMAGE)).subList(0, 21), cellTexts(photos, R.id.tv_name));
        // After request 517 the card's event folder gains one file. The event list, shown again,
        // must include it, while the photo list stays at 21.
        AmbaUtil.getInstance().sendRequest(517, null, null);
        TestHost.idleUntil(() -> names(EVENT).size() == Dashcam.EVENT_FILES + 1, 5000);
        mMain.findViewById(R.id.tv_tab_event).performClick();
        waitForCells(page, Dashcam.EVENT_FILES + 1);
        assertEquals(times(names(EVENT)), cellTexts(page, R.id.tv_name));
        assertEquals(21, cells(photos).size());

        // The third event file is removed from the card before file_del is sent, so the list must
        // drop back to EVENT_FILES cells.
        String gone = names(EVENT).get(2);
        Files.delete(card(EVENT, gone).toPath());
        TestHost.dashcam.notify("file_del", Dashcam.EVENT_PATH + "/" + gone);
        waitForCells(page, Dashcam.EVENT_FILES);
        assertEquals(times(names(EVENT)), cellTexts(page, R.id.tv_name));

        // SD_rm empties the list; SD_insert brings back the same files.
        TestHost.dashcam.notify("SD_rm", null);
        waitForEmpty(page);
        TestHost.dashcam.notify("SD_insert", null);
        waitForCells(page, Dashcam.EVENT_FILES);
        assertEquals(times(names(EVENT)), cellTexts(page, R.id.tv_name));

        // After request 4 the event folder on the card is empty, and so is the list.
        AmbaUtil.getInstance().sendRequest(4, null, null);
        waitForEmpty(page);
        assertEquals(0, names(EVENT).size());
    }

    /** A video opens in the player, a photo in the image viewer, each with the whole list of its folder. */
    @Test
    public void opensVideoInPlayerAndPhotoInViewer() throws Exception {
        mMain = AppStart.launch();
        View events = openAlbum(EVENT, Dashcam.EVENT_FILES);
        // Cell 1 opens HikPlayActivity with its own URL and the whole folder as the list.
        cells(events).get(1).performClick();
        Intent play = shadowOf(mMain).getNextStartedActivity();
        assertEquals(HikPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(urls(EVENT).get(1), play.getStringExtra("mediaPath"));
        assertEquals(urls(EVENT), play.getStringArrayListExtra("mediaPaths"));

        View photos = showTab(IMAGE, 20);
        cells(photos).get(3).performClick();
        Intent view = shadowOf(mMain).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(urls(IMAGE).get(3), view.getStringExtra("mediaPath"));
        // Only the first page of 20 photos has been listed, so only those are passed.
        assertEquals(urls(IMAGE).subList(0, 20), view.getStringArrayListExtra("mediaPaths"));
    }

    /** Edit, tap two files, Download: each file and its thumbnail are queued into the phone's folder. */
    @Test
    public void downloadsSelectedFiles() throws Exception {
        mMain = AppStart.launch();
        openAlbum(EVENT, Dashcam.EVENT_FILES);
        View page = showTab(NORMAL, 20);
        View edit = mMain.findViewById(R.id.tv_edit);
        // The edit button shows on the normal tab, and tapping it puts the header into choose
        // mode.
        assertTrue(edit.isShown());
        edit.performClick();
        assertEquals(str(R.string.edit_choose), text(mMain.findViewById(R.id.tv_edit_count)));
        // Checkboxes appear asynchronously; the third cell is waited on for all.
        TestHost.idleUntil(() -> cells(page).get(2).findViewById(R.id.cb_chosen).isShown(), 5000);
        cells(page).get(0).performClick();
        cells(page).get(2).performClick();
        // Two taps in edit mode select two files, shown in the count text.
        assertEquals(str(R.string.edit_count_file, 2), text(mMain.findViewById(R.id.tv_edit_count)));
        page.findViewById(R.id.ll_bottom_download).performClick();

        List<String> names = names(NORMAL);
        // Cells 0 and 2 now read downloading; cell 1 is unchanged.
        assertEquals(Arrays.asList(str(R.string.downloading), "", str(R.string.downloading)),
                cellTexts(page, R.id.tv_status).subList(0, 3));
        assertTrue(page.findViewById(R.id.ll_bottom_hint).isShown());
        List<String> queued = new ArrayList<>();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) mMain.getSystemService(Context.DOWNLOAD_SERVICE));
        // Walks the shadow's queued requests by id from 0, each written as "uri -> destination
        // path".
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            LegacyStorageRequest r = (LegacyStorageRequest) shadowOf(downloads.getRequest(id));
            queued.add(r.getUri() + " -> " + r.getDestination().getPath());
        }
        List<String> expected = new ArrayList<>();
        // For each chosen file the file and then its .thm are expected, from the dashcam's HTTP
        // URL into the public normal-download folder; two files give four entries.
        for (String name : Arrays.asList(names.get(0), names.get(2))) {
            for (String n : Arrays.asList(name, name.replace(".MP4", ".thm"))) {
                expected.add(AmbaUtil.getHTTPUrl(Dashcam.NORMAL_PATH + "/" + n) + " -> "
                        + Environment.getExternalStoragePublicDirectory(com.hikvision.automobile.constant.Config.NORMAL_DOWNLOAD_SUBPATH) + "/" + n);
            }
        }
        assertEquals(expected, queued);
        // After queuing, edit mode ends: the header shows the Album title and the checkboxes hide.
        assertEquals(str(R.string.album), text(mMain.findViewById(R.id.tv_edit_count)));
        TestHost.idleUntil(() -> !cells(page).get(2).findViewById(R.id.cb_chosen).isShown(), 5000);
    }

    /**
     * All three selected, then the card is formatted and one event is recorded: nothing is selected any more,
     * and a file already on the phone is not fetched again.
     */
    @Test
    public void downloadNeedsSelectedFilesNotYetOnPhone() throws Exception {
        mMain = AppStart.launch();
        View page = openAlbum(EVENT, Dashcam.EVENT_FILES);
        mMain.findViewById(R.id.tv_edit).performClick();
        // Select all picks the three event files.
        page.findViewById(R.id.ll_bottom_select_all).performClick();
        TestHost.idleUntil(() -> str(R.string.edit_count_file, 3).equals(text(mMain.findViewById(R.id.tv_edit_count))), 5000);
        // Request 4 empties the card and list; request 517 then records one event, which becomes
        // the only cell. None of the earlier picks may remain selected.
        AmbaUtil.getInstance().sendRequest(4, null, null);
        waitForEmpty(page);
        AmbaUtil.getInstance().sendRequest(517, null, null);
        waitForCells(page, 1);

        mMain.findViewById(R.id.tv_edit).performClick();
        page.findViewById(R.id.ll_bottom_download).performClick();
        // With nothing selected, Download only shows a toast.
        assertEquals(str(R.string.select_at_least_one_file), ShadowToast.getTextOfLatestToast());

        // The new file is on the phone before it is picked, so Download is refused with a toast
        // and no request is queued.
        copyToPhone(EVENT, names(EVENT).get(0));
        cells(page).get(0).performClick();
        assertEquals(str(R.string.edit_count_file, 1), text(mMain.findViewById(R.id.tv_edit_count)));
        page.findViewById(R.id.ll_bottom_download).performClick();
        assertEquals(str(R.string.toast_already_downloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) mMain.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** The link to the dashcam is down when the album opens: Retry asks to reconnect, and then the list loads. */
    @Test
    public void retryFromErrorLayoutReconnectsAndLoads() throws Exception {
        mMain = AppStart.launch();
        // The link is dropped before the tab opens, so its list request fails and the retry layout
        // appears.
        AmbaUtil.getInstance().endClient();
        TestHost.idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 5000);
        tapAlbumTab();
        View page = page(EVENT);
        View retry = page.findViewById(R.id.status_btn);
        TestHost.idleUntil(retry::isShown, 5000);
        retry.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Retry opens a confirm dialog with the connect-failed text. Confirming reconnects; the
        // list then loads and the retry button hides.
        assertEquals(str(R.string.connect_failed), text(dialog.findViewById(R.id.confirm_content)));
        TestHost.tap(dialog, R.id.dialog_confirm);
        waitForCells(page, Dashcam.EVENT_FILES);
        assertEquals(times(names(EVENT)), cellTexts(page, R.id.tv_name));
        assertFalse(retry.isShown());
    }

    /**
     * An album download puts a red dot on the Me tab and its download row; opening Downloads clears both; a
     * download from the player (download_begin) shows it again.
     */
    @Test
    public void albumDownloadMarksMeTabUntilDownloadsOpened() throws Exception {
        mMain = AppStart.launch();
        View page = openAlbum(EVENT, Dashcam.EVENT_FILES);
        TabLayout tabs = mMain.findViewById(R.id.tab_layout);
        // Tab 2's custom view holds the Me tab's red dot.
        View tabDot = tabs.getTabAt(2).getCustomView().findViewById(R.id.iv_red_dot);
        assertFalse(tabDot.isShown());
        mMain.findViewById(R.id.tv_edit).performClick();
        cells(page).get(0).performClick();
        page.findViewById(R.id.ll_bottom_download).performClick();
        // Queuing one file is enough to show the dot.
        assertTrue(tabDot.isShown());

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // After the tap on the third tab, the Me page shows; its download row has its own dot.
        View rowDot = mMain.findViewById(R.id.iv_red_dot_2);
        TestHost.idleUntil(rowDot::isShown, 5000);
        // Opening Downloads starts LocalFileActivity and clears both dots.
        mMain.findViewById(R.id.rl_download).performClick();
        assertEquals(LocalFileActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
        assertFalse(tabDot.isShown());
        assertFalse(rowDot.isShown());

        // the player or image viewer downloads a file: the dot comes back and the album marks that file
        mMain.sendBroadcast(new Intent("download_begin").putExtra("fileName", names(EVENT).get(1)));
        // download_begin from elsewhere shows the tab dot again and marks file 1 downloaded in the
        // album.
        TestHost.idleUntil(tabDot::isShown, 5000);
        assertEquals(str(R.string.downloaded), cellTexts(page, R.id.tv_status).get(1));
    }

    // ---------------------------------------------------------------- rules

    /** Pages of 20: pull up fetches the next page while files remain, then the grid no longer pulls; pull down starts over. */
    @Test
    public void pullUpPagesByTwentyAndPullDownStartsOver() throws Exception {
        mMain = AppStart.launch();
        openAlbum(EVENT, Dashcam.EVENT_FILES);
        View page = showTab(NORMAL, 20);
        assertEquals(times(names(NORMAL)).subList(0, 20), cellTexts(page, R.id.tv_name));
        // The tall screen fits the whole first page, so a 400 px drag up moves the grid and brings
        // in the rest.
        pull(page, -400, true);
        waitForCells(page, Dashcam.NORMAL_FILES);
        assertEquals(times(names(NORMAL)), cellTexts(page, R.id.tv_name));
        // With every file listed, a pull up no longer moves the grid.
        pull(page, -400, false);

        // the dashcam drops its newest file without telling: a pull down lists the card afresh from the top
        Files.delete(card(NORMAL, names(NORMAL).get(0)).toPath());
        // Pull down relists from the top. The first 20 times must match the card without the
        // deleted file, and a pull up then lists one fewer file than before.
        pull(page, 400, true);
        TestHost.idleUntil(() -> times(names(NORMAL)).subList(0, 20).equals(cellTexts(page, R.id.tv_name)), 10000);
        waitForCells(page, 20);
        pull(page, -400, true);
        waitForCells(page, Dashcam.NORMAL_FILES - 1);
    }

    /** A page that could not be asked for is asked for again by the next pull up. */
    @Test
    public void pullUpAfterFailedPageAsksForThatPage() throws Exception {
        mMain = AppStart.launch();
        openAlbum(EVENT, Dashcam.EVENT_FILES);
        View page = showTab(NORMAL, 20);
        // The link is dropped before the pull, so the next page cannot be asked for; retry and
        // confirm then reconnect.
        AmbaUtil.getInstance().endClient();
        TestHost.idleUntil(() -> !AmbaUtil.getInstance().isClientEnable(), 5000);
        pull(page, -400, true);
        View retry = page.findViewById(R.id.status_btn);
        TestHost.idleUntil(retry::isShown, 5000);
        retry.performClick();
        TestHost.tap(ShadowDialog.getLatestDialog(), R.id.dialog_confirm);
        TestHost.idleUntil(() -> AmbaUtil.getInstance().isClientEnable(), 10000);

        // a new recording brings the list back; pulling up then lists the files after the first page
        String newest = names(NORMAL).get(0);
        // Characters 11 to 16 are HHmmss, so this keeps the day and the rest of the name and sets
        // the time to 23:59:59.
        String added = newest.substring(0, 11) + "235959" + newest.substring(17);
        Files.copy(card(NORMAL, newest).toPath(), card(NORMAL, added).toPath());
        TestHost.dashcam.notify("file_new", Dashcam.NORMAL_PATH + "/" + added);
        // file_new adds the copy to the first page: 20 + 1 = 21 cells.
        waitForCells(page, 21);
        pull(page, -400, true);
        // More than 21 cells means the pull fetched the next page; every card name's time must
        // then be listed.
        TestHost.idleUntil(() -> cells(page).size() > 21, 10000);
        assertTrue(cellTexts(page, R.id.tv_name).containsAll(times(names(NORMAL))));
    }

    /**
     * Day sections and file-name shapes: _yyyyMMdd_HHmmss, _yyyyMMdd_HHmm and a fourth part are placed by the time in the
     * name under their day's header, newest first; a name without a time is left out.
     */
    @Test
    public void namesPlacedByTheirTimeUnderDayHeaders() throws Exception {
        mMain = AppStart.launch();
        List<String> seeded = names(EVENT);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // the seeded files are from the last half hour; these are days older
        String older = day.format(new Date(TestHost.dashcam.clockMillis() - 2 * 86400000L));
        String oldest = day.format(new Date(TestHost.dashcam.clockMillis() - 3 * 86400000L));
        // Extra name shapes copied from a seeded file: with a fourth part, with minutes only, and
        // with no time.
        for (String extra : new String[]{"E_" + older + "_235959_1.MP4", "E_" + oldest + "_0930.MP4", "E_notime.MP4"}) {
            Files.copy(card(EVENT, seeded.get(0)).toPath(), card(EVENT, extra).toPath());
        }
        // Two more cells than seeded: the name with no time is left out.
        View page = openAlbum(EVENT, seeded.size() + 2);
        List<String> expectedTimes = new ArrayList<>(times(seeded));
        // The minutes-only name shows with :00 seconds.
        expectedTimes.addAll(Arrays.asList("23:59:59", "09:30:00"));
        assertEquals(expectedTimes, cellTexts(page, R.id.tv_name));
        List<String> expectedDays = new ArrayList<>(days(seeded));
        // yyyyMMdd rewritten as yyyy-MM-dd to match the header text.
        expectedDays.add(older.replaceAll("(\\d{4})(\\d\\d)(\\d\\d)", "$1-$2-$3"));
        expectedDays.add(oldest.replaceAll("(\\d{4})(\\d\\d)(\\d\\d)", "$1-$2-$3"));
        assertEquals(expectedDays, headers(page));
    }

    /** An error reply shows the reason for its code and the retry layout; off the dashcam's Wi-Fi a tab says not connected. */
    @Test
    public void errorReplyToastsReasonAndForeignWifiShowsNotConnected() throws Exception {
        mMain = AppStart.launch();
        View page = openAlbum(EVENT, Dashcam.EVENT_FILES);
        // A fake reply for msg 1289 is fed to the client. rval -28 must toast the not-activated
        // text and show the retry layout; -5 must toast the unknown-error text.
        AmbaUtil.getInstance().sendClientResult(1289, "{\"rval\":-28,\"msg_id\":1289}");
        TestHost.idleUntil(() -> page.findViewById(R.id.status_btn).isShown(), 5000);
        assertEquals(str(R.string.error_device_not_activated), ShadowToast.getTextOfLatestToast());
        AmbaUtil.getInstance().sendClientResult(1289, "{\"rval\":-5,\"msg_id\":1289}");
        TestHost.idleUntil(() -> str(R.string.error_unknown).equals(ShadowToast.getTextOfLatestToast()), 5000);

        // Now on a network named HOME, the normal tab must say not connected in its empty text and
        // hide the grid.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HOME");
        shadowOf(home).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) mMain.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        // Requests logged up to here are left out of the check below, which asserts that none of
        // the later requests contains 1288.
        int listed = TestHost.dashcam.requests().size();
        mMain.findViewById(R.id.tv_tab_normal).performClick();
        View normal = page(NORMAL);
        TestHost.idleUntil(() -> normal.findViewById(R.id.tv_empty).isShown(), 5000);
        assertEquals(str(R.string.album_not_connected), text(normal.findViewById(R.id.tv_empty)));
        assertFalse(normal.findViewById(R.id.file_grid_view).isShown());
        assertFalse(TestHost.dashcam.requests().subList(listed, TestHost.dashcam.requests().size()).toString().contains("1288"));
    }

    // ---------------------------------------------------------------- helpers

    private void tapAlbumTab() {
        // The strip's first child holds the tab views; child 1 is Album. The fragment is then
        // found by type, since its position in the list is not fixed.
        TabLayout tabs = mMain.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        mAlbum = (AlbumFragment) mMain.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlbumFragment).findFirst().get();
    }

    /** Taps the Album tab (the event tab shows first); then, for the others, the tab's title. Waits for n cells. */
    private View openAlbum(int tab, int n) {
        tapAlbumTab();
        // The event tab shows first, so only the other tabs need their title tapped.
        return tab == EVENT ? waitForCells(page(EVENT), n) : showTab(tab, n);
    }

    private View showTab(int tab, int n) {
        mMain.findViewById(tab == NORMAL ? R.id.tv_tab_normal : R.id.tv_tab_image).performClick();
        return waitForCells(page(tab), n);
    }

    private View page(int tab) {
        // The album's child fragments are in tab order, so EVENT, NORMAL and IMAGE index them.
        return mAlbum.getChildFragmentManager().getFragments().get(tab).getView();
    }

    private static View waitForCells(View page, int n) {
        // Waits for exactly n cells with the grid at translation 0, so any pull or slide-back has
        // finished.
        TestHost.idleUntil(() -> page.findViewById(R.id.file_grid_view).isShown() && cells(page).size() == n
                && page.findViewById(R.id.file_grid_view).getTranslationY() == 0, 10000);
        return page;
    }

    private static void waitForEmpty(View page) {
        // The empty layout shows and the grid is hidden.
        TestHost.idleUntil(() -> page.findViewById(R.id.album_empty_layout).isShown()
                && !page.findViewById(R.id.file_grid_view).isShown(), 10000);
    }

    /** The grid's file cells, top to bottom. */
    private static List<View> cells(View page) {
        ViewGroup grid = page.findViewById(R.id.file_grid_view);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Header rows have no tv_name, so only file cells count.
            if (grid.getChildAt(i).findViewById(R.id.tv_name) != null) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    private static List<String> cellTexts(View page, int id) {
        List<String> texts = new ArrayList<>();
        for (View cell : cells(page)) {
            texts.add(text(cell.findViewById(id)));
        }
        return texts;
    }

    private static List<String> headers(View page) {
        ViewGroup grid = page.findViewById(R.id.file_grid_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Rows holding a header view are the day headers, in grid order.
            View header = grid.getChildAt(i).findViewById(R.id.header);
            if (header != null) {
                texts.add(text(header));
            }
        }
        return texts;
    }

    /** A finger drag of dy pixels on the list; moves tells whether the list is expected to follow the finger. */
    private static void pull(View page, int dy, boolean moves) {
        View layout = page.findViewById(R.id.file_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // Down at (100, 600), then ten moves of dy/10, 10 ms apart; dy -400 takes the finger to
        // 560, 520 and on to 200. The translation is checked before the up, since the up releases
        // and may slide back.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 600 + dy * i / 10, 0));
        }
        assertEquals(moves, page.findViewById(R.id.file_grid_view).getTranslationY() != 0);
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 600 + dy, 0));
    }

    private static Bitmap thumb(View cell) {
        Drawable d = ((ImageView) cell.findViewById(R.id.grid_item)).getDrawable();
        // A crossfade wraps the loaded image, and layer 1 is the final one. Anything that is not a
        // Glide bitmap counts as not loaded yet.
        if (d instanceof TransitionDrawable) {
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    private static void assertSameColor(int expected, int actual) {
        // Sum of per-channel differences; under 40 counts as the same colour, e.g. 10 off in each
        // channel gives 30.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), diff < 40);
    }

    /** The media files of a folder on the stand-in's card, newest first. */
    private static List<String> names(int tab) {
        // Read from the card each call, so deletes and copies made in a test show at once.
        return TestHost.dashcam.mediaNames(FOLDERS[tab]);
    }

    private static File card(int tab, String name) {
        return TestHost.dashcam.cardFile(FOLDERS[tab] + "/" + name);
    }

    private static List<String> urls(int tab) {
        List<String> urls = new ArrayList<>();
        for (String name : names(tab)) {
            urls.add(AmbaUtil.getHTTPUrl(FOLDERS[tab] + "/" + name));
        }
        return urls;
    }

    /** "HH:mm:ss" from X_yyyyMMdd_HHmmss.ext. */
    private static List<String> times(List<String> names) {
        List<String> times = new ArrayList<>();
        for (String n : names) {
            // Fixed positions for the X_yyyyMMdd_HHmmss shape: 0 is the letter, 2 to 9 the date,
            // 11 to 16 the time.
            times.add(n.substring(11, 13) + ":" + n.substring(13, 15) + ":" + n.substring(15, 17));
        }
        return times;
    }

    /** "yyyy-MM-dd" of each day, in order of first appearance. */
    private static List<String> days(List<String> names) {
        LinkedHashSet<String> days = new LinkedHashSet<>();
        for (String n : names) {
            // Characters 2 to 9 are the date. The set keeps first-seen order and drops repeats, so
            // each day gives one header.
            days.add(n.substring(2, 6) + "-" + n.substring(6, 8) + "-" + n.substring(8, 10));
        }
        return new ArrayList<>(days);
    }

    private static void copyToPhone(int tab, String name) throws Exception {
        new File(LOCAL[tab]).mkdirs();
        // The copy keeps the card's file name, which the app checks for its downloaded mark.
        Files.copy(card(tab, name).toPath(), new File(LOCAL[tab], name).toPath());
    }

    private static String text(View v) {
        assertNotNull(v);
        // Fails at once when the view is missing instead of on a cast.
        return ((TextView) v).getText().toString();
    }

    private static String str(int id, Object... args) {
        // Resolves the string as the app would, with format arguments such as a file count.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}

/*
 * Exercises the image viewer under Robolectric. The viewer is opened with one photo path or URL
 * plus the list it pages through. The tests then swipe the pager, download a dashcam photo with
 * its thumbnail, share the shown photo through the share popup and delete local photos. Dashcam
 * photos are reached as HTTP URLs after joining the dashcam's Wi-Fi, while copyLocal puts files in
 * the download folder so the viewer treats them as already downloaded. Share results are read from
 * the ShareAction log tag, and popups and dialogs from the ones Robolectric saw last.
 */
package com.hikvision.automobile.play;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.customview.ImageViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.hikvision.automobile.constant.Config.IMG_DOWNLOAD_PATH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Dashcam.PHOTO_PATH;

/** The jobs of the image viewer (ImageViewActivity), against the stand-in dashcam and sharing service. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest extends MediaScreens {

    /** The viewer as the album's image tab opens it: one of the dashcam's photos, with the others. */
    private ImageViewActivity viewDashcamPhoto(int i) throws Exception {
        // Servers and Wi-Fi come before opening because the URLs point at the dashcam.
        TestHost.startServers();
        TestHost.joinDashcamWifi();
        // The list holds the three newest photos and i picks the first page shown, e.g. i = 1
        // opens on page 1.
        return open(ImageViewActivity.class, urls(PHOTO_PATH, 3).get(i), urls(PHOTO_PATH, 3));
    }

    /** Swipes to the page. */
    private static void swipe(ImageViewActivity a, int page) {
        ((ImageViewPager) a.findViewById(R.id.vp_image)).setCurrentItem(page);
        // Idling the main looper runs the queued page change, so the title and buttons are updated
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** What the sharing stand-in was last asked to share. */
    private static String lastShare() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShareAction");
        // Throws when nothing was logged under the tag, so a test must have shared first.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void viewsAndSwipesDashcamPhotos() throws Exception {
        ImageViewActivity a = viewDashcamPhoto(1);
        // Only the photo at index 2 gets a local copy, so its download button is disabled once
        // that page shows.
        copyLocal(PHOTO_PATH, 2, IMG_DOWNLOAD_PATH);
        assertEquals(1, ((ImageViewPager) a.findViewById(R.id.vp_image)).getCurrentItem());
        assertEquals(name(devicePath(PHOTO_PATH, 1)), text(a, R.id.tv_base_title));
        // A photo viewed by URL offers no delete button.
        assertEquals(View.INVISIBLE, visibility(a, R.id.ib_delete));
        assertTrue(enabled(a, R.id.btn_bottom_download));
        swipe(a, 2);
        assertEquals(name(devicePath(PHOTO_PATH, 2)), text(a, R.id.tv_base_title));
        assertFalse("already downloaded", enabled(a, R.id.btn_bottom_download));
    }

    @Test
    public void downloadsPhotoAndThumbAfterACancelledTry() throws Exception {
        ImageViewActivity a = viewDashcamPhoto(0);
        String p = devicePath(PHOTO_PATH, 0);
        // local is where the download writes the photo.
        File dir = new File(IMG_DOWNLOAD_PATH), local = new File(dir, name(p));
        // cancelled once the files arrived (the main thread held back): none is kept
        click(a, R.id.btn_bottom_download);
        waitFiles(dir, 2, local, card(p).length());
        clickInDialog(R.id.tv_download_cancel);
        // Idling after the cancel runs the queued callbacks; the folder ends empty and no toast
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dir.list().length);
        assertNull(ShadowToast.getTextOfLatestToast());
        click(a, R.id.btn_bottom_download);
        // The success toast is the file name, a space, then the string.
        waitToast(name(p) + " " + a.getString(R.string.download_success));
        assertArrayEquals(bytes(card(p)), bytes(local));
        // The .thm thumbnail comes after the photo, so it is waited for separately.
        TestHost.idleUntil(() -> new File(dir, name(p).replace(".JPG", ".thm")).exists(), 5000);
        assertTrue(dialogText(R.id.tv_download_value).endsWith("%"));
        assertEquals(Uri.fromFile(local), broadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData());
        assertEquals(name(p), broadcast("download_begin").getStringExtra("fileName"));
        assertFalse(enabled(a, R.id.btn_bottom_download));
    }

    @Test
    public void sharesThePhotoShownToWechatMoments() throws Exception {
        ImageViewActivity a = viewDashcamPhoto(0);
        // The first two photos are copied locally; sharing the first stops at the WeChat check.
        copyLocal(PHOTO_PATH, 0, IMG_DOWNLOAD_PATH);
        String second = copyLocal(PHOTO_PATH, 1, IMG_DOWNLOAD_PATH);
        click(a, R.id.btn_bottom_share);
        TestHost.tap(popup(), R.id.btn_wechat_share);
        clickInDialog(R.id.dialog_confirm);
        assertEquals(a.getString(R.string.wechat_not_installed), ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm makes the app see WeChat as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        // swiped to the second photo, downloaded before: its local copy is shared
        swipe(a, 1);
        click(a, R.id.btn_bottom_share);
        TestHost.tap(popup(), R.id.btn_wechat_share);
        assertEquals(a.getString(R.string.share_to_disconnect_device), dialogText(R.id.confirm_content));
        clickInDialog(R.id.dialog_confirm);
        // The log entry names the moments target, the file name as text and the local copy as
        // image.
        assertTrue(lastShare(), lastShare().startsWith("share to WEIXIN_CIRCLE: text \"" + name(second) + "\", image " + second + " "));
        // the third is downloaded first, then shared
        swipe(a, 2);
        click(a, R.id.btn_bottom_share);
        // Where the download of the third photo lands.
        String third = IMG_DOWNLOAD_PATH + name(devicePath(PHOTO_PATH, 2));
        // Sharing a photo with no local copy downloads it first; the popup shows only after that.
        TestHost.idleUntil(() -> new File(third).exists() && popup().isShowing(), 10000);
        TestHost.tap(popup(), R.id.btn_wechat_share);
        clickInDialog(R.id.dialog_confirm);
        assertTrue(lastShare(), lastShare().contains("image " + third + " "));
    }

    @Test
    public void deletesLocalPhotoAndThumbThenClosesWhenNoneLeft() throws Exception {
        // No Wi-Fi is joined: the viewer works on local files here.
        TestHost.startServers();
        String first = copyLocal(PHOTO_PATH, 0, IMG_DOWNLOAD_PATH);
        String second = copyLocal(PHOTO_PATH, 1, IMG_DOWNLOAD_PATH);
        // as the local files list opens it
        ImageViewActivity a = open(ImageViewActivity.class, first, Arrays.asList(first, second));
        click(a, R.id.ib_delete);
        assertEquals(a.getString(R.string.delete_file_sure_with_name, name(first)), dialogText(R.id.confirm_content));
        clickInDialog(R.id.dialog_confirm);
        // Deleting removes the photo and its .thm and leaves the other photo's pair.
        assertFalse(new File(first).exists() || new File(first.replace(".JPG", ".thm")).exists());
        assertTrue(new File(second).exists() && new File(second.replace(".JPG", ".thm")).exists());
        assertEquals(a.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(name(first), broadcast("delete_single").getStringExtra("fileName"));
        assertEquals(name(second), text(a, R.id.tv_base_title));
        // The pager drops the deleted page, leaving one.
        assertEquals(1, ((ImageViewPager) a.findViewById(R.id.vp_image)).getAdapter().getCount());
        click(a, R.id.ib_delete);
        clickInDialog(R.id.dialog_confirm);
        // Deleting the last photo finishes the viewer.
        assertTrue(a.isFinishing() && !new File(second).exists());
    }
}

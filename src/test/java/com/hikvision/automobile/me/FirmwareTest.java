/*
 * Walks the app's firmware upgrade against the platform and dashcam objects exposed by TestHost.
 * Package files written to the platform folder are offered; the app asks for a newer version,
 * downloads it under Config.FIRMWARE_PATH, checks its MD5, and uploads it once the phone is on the
 * dashcam's Wi-Fi. The FirmWareUtil singleton, the package folders and the offered files are
 * cleared before and after each test. Tests move the phone between a home network (joinHomeWifi)
 * and the dashcam's Wi-Fi. Dialogs, toasts and storage permissions are handled through helpers
 * shared with MeTabTest.
 */
package com.hikvision.automobile.me;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hikvision.automobile.AppStart;
import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.GeneralActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.WifiListActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import static com.hikvision.automobile.me.MeTabTest.STORAGE;
import static com.hikvision.automobile.me.MeTabTest.dialogShowing;
import static com.hikvision.automobile.me.MeTabTest.open;
import static com.hikvision.automobile.me.MeTabTest.str;
import static com.hikvision.automobile.me.MeTabTest.textOf;
import static com.hikvision.automobile.me.MeTabTest.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware: the platform stand-in offers a package for the connected model (DC100-F1, V1.0.0, EN in
 * stubs/dashcam/settings.txt), the app downloads and checks it, then uploads it to the stand-in dashcam.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Folder the platform serves from; each file named with the model prefix, language and version
     * there is an offered package.
     */
    private static final File PLATFORM = new File(TestHost.DIR, "host/platform");
    /**
     * Where the app keeps downloaded packages: one subfolder per version, each holding
     * digicap.dav.
     */
    private static final String LOCAL = Config.FIRMWARE_PATH + "DC100-F1-EN/";

    @Before
    public void setUp() {
        // the singleton outlives the activities of an earlier test in this JVM
        FirmWareUtil.clearInstance();
        MeTabTest.clearFolders();
        removePackages();
    }

    @After
    public void tearDown() {
        AmbaUtil.getInstance().endClient();
        removePackages();
        FirmWareUtil.clearInstance();
    }

    private static void removePackages() {
        // Only files with the model prefix are deleted; listFiles gives null while the folder does
        // not yet exist, hence the check.
        File[] files = PLATFORM.listFiles((dir, name) -> name.startsWith("DC100-F1_"));
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static byte[] offer(String version, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable for a given size, while offers
        // of different sizes have different contents, which the MD5 case relies on.
        new Random(size).nextBytes(bytes);
        PLATFORM.mkdirs();
        Files.write(new File(PLATFORM, "DC100-F1_EN_" + version + ".dav").toPath(), bytes);
        return bytes;
    }

    /** The phone on a home network: the platform is reachable, the dashcam is not its Wi-Fi. */
    private static void joinHomeWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The info carries an SSID, an address and the COMPLETED state, and is set as the
        // WifiManager's connection so the app sees a finished join to a network that is not the
        // dashcam's.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.3"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static String savedVersion(Context context) {
        // firmVersion in the deviceInfo preferences is the version the app records for the
        // dashcam, or null if none is stored.
        return context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).getString("firmVersion", null);
    }

    @Test
    public void newFirmwareFromThePlatformIsDownloadedAndInstalled() throws Exception {
        byte[] newest = offer("V1.0.2", 700 * 1024);
        MainActivity main = AppStart.launch();
        GeneralActivity general = open(main, R.id.rl_general, GeneralActivity.class);
        joinHomeWifi();
        // Storage is denied first, so OK must ask for it instead of downloading straight away.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        general.findViewById(R.id.rl_device_upgrade).performClick();
        Dialog ask = dialogShowing(R.id.confirm_content, str(R.string.downloadNewFirm));
        // The last platform query must carry the device's version, a deviceType of 5, its model
        // and its language, joined so one assert compares all four.
        Map<String, String> query = TestHost.platform.firmwareRequests().get(TestHost.platform.firmwareRequests().size() - 1);
        assertEquals("V1.0.0/5/DC100-F1/EN", query.get("version") + "/" + query.get("deviceType") + "/"
                + query.get("model") + "/" + query.get("language"));

        // OK asks for storage; the grant starts the download
        TestHost.tap(ask, R.id.dialog_confirm);
        ShadowActivity.PermissionsRequest asked = shadowOf(general).getLastRequestedPermission();
        // The app asks with request code 2, so the result comes back with the same code and two
        // results of 0, PERMISSION_GRANTED.
        assertEquals(2, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        general.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{0, 0});
        // The progress dialog is taken right after the grant, before dialogShowing waits for the
        // completion dialog that follows it.
        Dialog progress = ShadowDialog.getLatestDialog();
        Dialog done = dialogShowing(R.id.confirm_content, str(R.string.download_completed_to_upgrade));
        assertEquals(str(R.string.downloadFirm), textOf(progress.findViewById(R.id.tv_state)));
        assertEquals("100%", textOf(progress.findViewById(R.id.tv_value)));
        File local = new File(LOCAL + "V1.0.2/digicap.dav");
        assertArrayEquals(newest, Files.readAllBytes(local.toPath()));

        // on to the Wi-Fi list to join the dashcam
        TestHost.tap(done, R.id.dialog_confirm);
        // Confirming the completion dialog sends the user to the Wi-Fi list rather than starting
        // the upload.
        Intent next = shadowOf(general).getNextStartedActivity();
        assertEquals(WifiListActivity.class.getName(), next.getComponent().getClassName());

        // back on the dashcam's Wi-Fi, the local package is offered and sent
        TestHost.joinDashcamWifi();
        general.findViewById(R.id.rl_device_upgrade).performClick();
        // On the dashcam's network the upgrade row offers the downloaded local package instead of
        // asking the platform.
        Dialog install = dialogShowing(R.id.confirm_content, str(R.string.localUpdate));
        assertEquals(str(R.string.firm_ware), textOf(install.findViewById(R.id.confirm_title)));
        TestHost.tap(install, R.id.dialog_confirm);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // The saved version turning into V1.0.2 marks the end of the install; the upload of 700
        // KiB gets up to 20 s.
        TestHost.idleUntil(() -> "V1.0.2".equals(savedVersion(main)), 20000);
        assertArrayEquals(newest, Files.readAllBytes(TestHost.dashcam.upgradeFile().toPath()));
        assertEquals(str(R.string.upgrade_success), textOf(upgrade.findViewById(R.id.tv_info)));
        assertEquals(str(R.string.installFirm), textOf(upgrade.findViewById(R.id.tv_state)));
        // The upgrade dialog has closed on success but still shows the final state and message.
        assertFalse(upgrade.isShowing());
    }

    @Test
    public void noNewerPackageOrPlatformFailure() throws Exception {
        MainActivity main = AppStart.launch();
        GeneralActivity general = open(main, R.id.rl_general, GeneralActivity.class);
        joinHomeWifi();
        // The latest dialog and the toast count are recorded so that "nothing is shown" can be
        // checked as no change in either.
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();

        // up to date: the platform answers with the device's own version, and nothing is shown
        int queries = TestHost.platform.firmwareRequests().size();
        general.findViewById(R.id.rl_device_upgrade).performClick();
        TestHost.idleUntil(() -> TestHost.platform.firmwareRequests().size() > queries, 5000);
        // idleFor gives the app one more second after the reply to show anything before the
        // asserts.
        idleFor(1000);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // the offered version is already downloaded
        offer("V1.0.1", 1000);
        // A local file of the offered version makes the app toast that a package is already there
        // instead of downloading.
        MeTabTest.write(LOCAL + "V1.0.1/digicap.dav", 1000);
        general.findViewById(R.id.rl_device_upgrade).performClick();
        waitForToast(str(R.string.has_local_upgrade_package));

        // the package changes on the platform after it was offered: the MD5 check fails and the file is removed
        MeTabTest.clearFolders();
        offer("V1.0.2", 2000);
        general.findViewById(R.id.rl_device_upgrade).performClick();
        Dialog ask = dialogShowing(R.id.confirm_content, str(R.string.downloadNewFirm));
        // Replacing the 2000-byte offer with 3000 different bytes after the dialog appeared means
        // the fetched file no longer matches what was offered.
        offer("V1.0.2", 3000);
        TestHost.tap(ask, R.id.dialog_confirm);
        waitForToast(str(R.string.firmware_md5_check_failure));
        assertFalse(new File(LOCAL + "V1.0.2/digicap.dav").exists());
        // No completion dialog may follow a failed check.
        assertNotEquals(str(R.string.download_completed_to_upgrade), textOf(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)));

        // the platform cannot be reached
        TestHost.platform.stop();
        try {
            general.findViewById(R.id.rl_device_upgrade).performClick();
            waitForToast(str(R.string.error_code, "0"));
        } finally {
            TestHost.platform.start();
        }

        // the platform's address answers with a page that is not its reply
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html>Service unavailable</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        // PLATFORM_SERVER_URL is a mutable static shared by the whole JVM, so it is saved here and
        // restored in finally.
        String url = Constant.PLATFORM_SERVER_URL;
        Constant.PLATFORM_SERVER_URL = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
        try {
            general.findViewById(R.id.rl_device_upgrade).performClick();
            waitForToast(str(R.string.get_data_failed));
        } finally {
            Constant.PLATFORM_SERVER_URL = url;
            page.stop(0);
        }
    }

    @Test
    public void offerAfterConnectAndFailedUpgrades() throws Exception {
        // an empty package, newer than the device's firmware, is on the phone
        File local = MeTabTest.write(LOCAL + "V1.0.1/digicap.dav", 0);
        MainActivity main = AppStart.launch();
        Dialog install = dialogShowing(R.id.confirm_content, str(R.string.localUpdate));
        TestHost.tap(install, R.id.dialog_confirm);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // the dashcam refuses the file: the local package is deleted
        TestHost.idleUntil(() -> !local.exists(), 20000);
        assertEquals(str(R.string.upgrade_file_err), textOf(upgrade.findViewById(R.id.tv_info)));
        // upgradeFile() stays null because the dashcam accepted nothing.
        assertNull(TestHost.dashcam.upgradeFile());

        // an install that fails on the dashcam shows its reason and keeps the old version
        TestHost.dashcam.notify("upgrade_status", "40");
        TestHost.idleUntil(upgrade::isShowing, 5000);
        TestHost.dashcam.notify("app_upgrade", "fail(-3)");
        TestHost.idleUntil(() -> !upgrade.isShowing(), 5000);
        // getUpgradeErr turns the bracketed code from the fail notice into the message shown.
        assertEquals(AmbaUtil.getUpgradeErr(main.getResources(), "(-3)"), textOf(upgrade.findViewById(R.id.tv_info)));
        assertEquals("V1.0.0", savedVersion(main));
    }

    @Test
    public void versionsCompareNumberByNumber() throws Exception {
        // the dashcam runs V1.0.9; V1.0.10 is newer
        File settings = new File(TestHost.DIR, "settings-v1.0.9.txt");
        // Copies the dashcam's settings table with only the firmware version changed; the
        // dashcam.settings property points to the copy only during the launch and is cleared in
        // finally.
        String table = new String(Files.readAllBytes(new File("stubs/dashcam/settings.txt").toPath()), "UTF-8");
        Files.write(settings.toPath(), table.replace("info.firm_ver=V1.0.0", "info.firm_ver=V1.0.9").getBytes("UTF-8"));
        MeTabTest.write(LOCAL + "V1.0.10/digicap.dav", 1000);
        System.setProperty("dashcam.settings", settings.getPath());
        MainActivity main;
        try {
            main = AppStart.launch();
        } finally {
            System.clearProperty("dashcam.settings");
        }
        // the package on the phone is offered once connected
        TestHost.tap(dialogShowing(R.id.confirm_content, str(R.string.localUpdate)), R.id.dialog_cancel);

        // at home, the platform's package is offered for download
        MeTabTest.clearFolders();
        // Compared as text, V1.0.10 would sort below V1.0.9; the download is offered only if the
        // version parts are compared as numbers.
        offer("V1.0.10", 1000);
        GeneralActivity general = open(main, R.id.rl_general, GeneralActivity.class);
        joinHomeWifi();
        general.findViewById(R.id.rl_device_upgrade).performClick();
        // dialogShowing acts as the assertion here: the download offer must appear.
        dialogShowing(R.id.confirm_content, str(R.string.downloadNewFirm));
    }

    private static void idleFor(long ms) {
        // Uses wall-clock time, so idleUntil keeps idling until ms have passed, with a timeout 1 s
        // longer than that.
        long end = System.currentTimeMillis() + ms;
        TestHost.idleUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }
}

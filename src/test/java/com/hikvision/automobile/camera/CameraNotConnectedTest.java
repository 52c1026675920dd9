/*
 * Robolectric tests of the Camera tab while no camera session is running. Each test starts after
 * freshProcess() with GPS on, and most open MainActivity on a home Wi-Fi through the CameraHost
 * helpers. Screen changes are followed by taking the intent the previous screen started and
 * building the next activity from it. Wi-Fi, location and permission state are set through
 * Robolectric shadows, and idleUntil waits for asynchronous results such as scans, broadcasts and
 * the dashcam handshake. tearDown ends the session and dismisses dialogs so their timers cannot
 * reach the next test.
 */
package com.hikvision.automobile.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.*;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Help;
import com.hikvision.automobile.utils.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.hikvision.automobile.TestHost.*;
import static com.hikvision.automobile.camera.CameraHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Camera tab before a session: join the dashcam's Wi-Fi, connection help, settings of a device not activated. */
@RunWith(RobolectricTestRunner.class)
public class CameraNotConnectedTest {
    /**
     * The name is built from the first Config.WIFI_PRE_LIST prefix so it passes the list's
     * dashcam-name filter; "HomeNet" in the scans below does not.
     */
    private static final String DASHCAM = Config.WIFI_PRE_LIST[0] + "_TEST";
    /**
     * A WPA2-PSK capabilities string; the open "[ESS]" network in the first test is filtered out
     * even though its name has a dashcam prefix.
     */
    private static final String PSK = "[WPA2-PSK-CCMP][ESS]";
    /**
     * The order matters: assertArrayEquals compares this array, element by element, with what the
     * app requests.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application mApp;
    private WifiManager mWifi;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        mApp = RuntimeEnvironment.getApplication();
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // GPS starts on because WifiListActivity refuses to open without it, as
        // wifiListNeedsGps... shows.
        gps(true);
    }

    @After
    public void tearDown() {
        end();
    }

    @Test
    public void joinDashcamWifiFromCameraTab() throws Exception {
        MainActivity main = launchOffDashcam();
        // Permissions are denied only after launch, so the connect button itself has to ask for
        // them.
        shadowOf(mApp).denyPermissions(LOCATION);
        // Wi-Fi starts off so the list screen must switch it on, which is checked once the list is
        // set up.
        mWifi.setWifiEnabled(false);
        // Three scans: the dashcam (PSK), a home network (PSK) and an open network with the second
        // prefix; only the first should be listed.
        shadowOf(mWifi).setScanResults(Arrays.asList(scan(DASHCAM, PSK), scan("HomeNet", PSK),
                scan(Config.WIFI_PRE_LIST[1] + "_OPEN", "[ESS]")));
        assertTrue(shown(R.id.rl_not_connected));

        click(R.id.btn_connect_wifi);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        shadowOf(mApp).grantPermissions(LOCATION);
        // The result is delivered by hand, with 0 for each entry meaning granted.
        main.onRequestPermissionsResult(asked.requestCode, LOCATION, new int[]{0, 0});
        // started() skips any permission-request intents, so this is the real next screen.
        Intent toList = started(main);
        assertEquals(WifiListActivity.class.getName(), toList.getComponent().getClassName());

        // Wi-Fi on, a scan; only PSK networks named like a dashcam are listed. Pulling the list scans again.
        WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class, toList).setup().get();
        assertTrue(mWifi.isWifiEnabled());
        ListView networks = (ListView) list.findViewById(R.id.lv_wifi);
        // Scans finish asynchronously, so the test polls for up to 5 s until the list shows
        // exactly [DASHCAM].
        idleUntil(() -> names(networks).equals(Arrays.asList(DASHCAM)), 5000);
        assertFalse(dialogShown());
        String second = Config.WIFI_PRE_LIST[1] + "_2";
        shadowOf(mWifi).setScanResults(Arrays.asList(scan(DASHCAM, PSK), scan(second, "[WPA-PSK-TKIP]")));
        // The pull-down gesture triggers a second scan; the TKIP network with the second prefix
        // now qualifies as PSK.
        pullDown(list.findViewById(R.id.refresh_view));
        idleUntil(() -> names(networks).equals(Arrays.asList(DASHCAM, second)), 5000);

        networks.performItemClick(null, 0, 0);
        Intent toConnect = started(list);
        assertEquals(DASHCAM, toConnect.getStringExtra(WifiConnectActivity.PARAM_SSID));
        assertEquals(WifiListActivity.SECURITY_PSK, toConnect.getIntExtra(WifiConnectActivity.PARAM_CIPHER, 0));
        WifiConnectActivity connect = Robolectric.buildActivity(WifiConnectActivity.class, toConnect).setup().get();
        ((EditText) connect.findViewById(R.id.et_wifi_password)).setText("12345678");
        connect.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> shadowOf(mWifi).getLastEnabledNetwork() != null, 5000);
        // The pair's first element is the network id used to look up the configuration that was
        // added.
        WifiConfiguration added = shadowOf(mWifi).getWifiConfiguration(shadowOf(mWifi).getLastEnabledNetwork().first);
        // WifiConfiguration keeps SSID and preSharedKey wrapped in double quotes.
        assertEquals("\"" + DASHCAM + "\"", added.SSID);
        assertEquals("\"12345678\"", added.preSharedKey);

        // The phone joins: both screens close, the password is kept, the app connects.
        setWifi(DASHCAM, "127.0.0.2");
        // setWifi sends the sticky network-state broadcast; both Wi-Fi screens react to it by
        // finishing.
        idleUntil(() -> connect.isFinishing() && list.isFinishing(), 5000);
        assertTrue(toasted(R.string.wifi_already_connected));
        // The password is saved in preferences under the SSID as the key.
        assertEquals("12345678", PreferencesUtils.getString(connect, DASHCAM, ""));
        // This is the end of the same handshake CameraHost.launch waits for: message 3 received
        // and the connected layout shown.
        idleUntil(() -> received(3) && shown(R.id.rl_connected), 15000);
    }

    @Test
    public void locationRefusedLeadsToAppSettingsAndConnectButtonStillConnects() throws Exception {
        MainActivity main = launchOffDashcam();
        shadowOf(mApp).denyPermissions(LOCATION);
        click(R.id.btn_connect_wifi);
        // -1 means denied for both entries; with the permissions still denied, the app shows its
        // denied-forever dialog.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, LOCATION, new int[]{-1, -1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_location_denied_forever), shadowOf(dialog).getMessage().toString());
        // button1 is the dialog's positive button.
        tap(dialog, android.R.id.button1);
        // Idling the main looper runs the work the click posted before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(main).getAction());

        // The user joins the dashcam's Wi-Fi in the system's settings, unseen by the app: the button connects.
        joinDashcamWifi();
        // Because the phone is already on the dashcam's Wi-Fi, the button connects directly and
        // starts no screen, as the final assertNull confirms.
        click(R.id.btn_connect_wifi);
        idleUntil(() -> received(3) && shown(R.id.rl_connected), 15000);
        assertNull(started(main));
    }

    @Test
    public void wifiListNeedsGpsAndEnablesASavedNetworkAtOnce() {
        gps(false);
        WifiListActivity list = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        assertTrue(toasted(R.string.open_gps_first));
        // Without GPS the list sends the user to the location settings and closes itself.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(list).getAction());
        assertTrue(list.isFinishing());

        gps(true);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + DASHCAM + "\"";
        // A network already saved for the dashcam makes a click on its row enable that id instead
        // of opening the password screen.
        int id = mWifi.addNetwork(saved);
        shadowOf(mWifi).setScanResults(Arrays.asList(scan(DASHCAM, PSK)));
        list = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        ListView networks = (ListView) list.findViewById(R.id.lv_wifi);
        idleUntil(() -> networks.getCount() == 1, 5000);
        networks.performItemClick(null, 0, 0);
        assertEquals(id, (int) shadowOf(mWifi).getLastEnabledNetwork().first);
        assertNull(started(list));
    }

    @Test
    public void passwordScreenChecksLengthAndHandlesAuthError() {
        Intent intent = new Intent(mApp, WifiConnectActivity.class).putExtra(WifiConnectActivity.PARAM_SSID, DASHCAM)
                .putExtra(WifiConnectActivity.PARAM_CIPHER, WifiListActivity.SECURITY_PSK);
        WifiConnectActivity connect = Robolectric.buildActivity(WifiConnectActivity.class, intent).setup().get();
        EditText password = (EditText) connect.findViewById(R.id.et_wifi_password);
        View login = connect.findViewById(R.id.btn_login);
        // Seven characters are refused with a toast and nothing is added; the eight-character
        // password below gets through.
        password.setText("1234567");
        login.performClick();
        assertTrue(toasted(R.string.wifi_password_too_short));
        assertTrue(mWifi.getConfiguredNetworks().isEmpty());

        // A wrong password: the network is dropped again and the attempt reported failed.
        password.setText("87654321");
        login.performClick();
        idleUntil(() -> shadowOf(mWifi).getLastEnabledNetwork() != null, 5000);
        // The supplicant authentication error is what the screen treats as a wrong password.
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        idleUntil(() -> mWifi.getConfiguredNetworks().isEmpty(), 5000);
        assertTrue(toasted(R.string.wifi_connect_failed));
        // After a failure the screen stays open with no dialog, so the user can try again.
        assertFalse(dialogShown() || connect.isFinishing());

        connect.findViewById(R.id.tv_help).performClick();
        assertEquals(FAQActivity.class.getName(), screen(connect));
    }

    @Test
    public void helpPagesAndFaqWhileNotConnected() throws Exception {
        MainActivity main = launchOffDashcam();
        ViewPager pages = (ViewPager) view(R.id.vp_help);
        RadioGroup dots = (RadioGroup) view(R.id.rg_help);
        // This is the index of the last help page; the pager and the dot group each have one entry
        // per Help value.
        int last = Help.values().length - 1;
        assertTrue(pages.isShown() && dots.isShown());
        assertEquals(last + 1, pages.getAdapter().getCount());
        assertEquals(last + 1, dots.getChildCount());
        // Each dot's radio id is its Help entry's id, so the checked id follows the current page.
        assertEquals(Help.values()[0].getId(), dots.getCheckedRadioButtonId());
        pages.setCurrentItem(last);
        assertEquals(Help.values()[last].getId(), dots.getCheckedRadioButtonId());

        click(R.id.camera_help);
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, started(main)).setup().get();
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) faq.findViewById(R.id.faq_web)).getLastLoadedUrl());
    }

    @Test
    public void settingsOfNotActivatedDashcamRefused() throws Exception {
        startServers();
        // The fake dashcam server reports the device as not activated.
        dashcam.setSetting("session.dev_active_status", "Nonactivated");
        joinDashcamWifi();
        MainActivity main = open();
        // The test waits for the confirm dialog, recognised by its confirm_content view, which
        // appears for a device that is not activated.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content) != null, 10000);
        assertFalse(view(R.id.btn_capture).isEnabled());
        click(R.id.ib_setting);
        assertTrue(toasted(R.string.error_device_not_activated));
        assertNull(started(main));
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static ScanResult scan(String ssid, String capabilities) {
        // A fixed BSSID, 2412 MHz (channel 1) and -50 dBm; only the SSID and the capabilities vary
        // between calls.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, 2412, -50);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter rather than read from laid-out children, so the
            // names can be read whether or not the ListView has drawn its rows.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tv_wifi_name)).getText().toString());
        }
        return names;
    }

    /** A finger drags down from the top of the list. */
    private static void pullDown(View layout) {
        // The down time and the event time of every event are the same t.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Forty moves from y=30 to y=810 in 20 px steps, dragging 800 px in all from the
        // touch-down at y=10.
        for (int y = 30; y <= 810; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 810, 0));
    }
}

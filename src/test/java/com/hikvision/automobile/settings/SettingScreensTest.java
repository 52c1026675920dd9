/*
 * Robolectric tests that drive each camera settings screen against the dashcam that TestHost runs,
 * from the row tap in Settings to the value the dashcam ends up holding. Most tests follow the
 * same order: open the screen through the SettingHost helpers, wait until the dashcam's current
 * values are shown, edit fields or pick from a child list, commit, wait for the screen to finish
 * and for its toast, then read the stored keys back with dash or dashes. The dashcam's reset and
 * reboot counters are shared by every step of a test, so later steps assert running totals.
 */
package com.hikvision.automobile.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.ParamsListActivity;
import com.hikvision.automobile.activity.ParamsMultiInputActivity;
import com.hikvision.automobile.activity.ResvActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.activity.SummerTimeActivity;
import com.hikvision.automobile.activity.TimezoneActivity;
import com.hikvision.automobile.activity.WifiConnectActivity;
import com.hikvision.automobile.activity.WifiListActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.preference.MyTextPreference;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.hikvision.automobile.settings.SettingHost.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Camera settings screens: Wi-Fi, platform, APN, reset, reboot, time zone, summer time, reserved parameters. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /**
     * JUnit runs this after every test, passed or failed, so the host's tearDown always follows a
     * test's launch.
     */
    @After
    public void end() {
        tearDown();
    }

    /**
     * Launches the app, opens Settings from it, then taps the given row and expects that row to
     * open a ParamsMultiInputActivity; the Wi-Fi, platform and APN tests all start here.
     */
    private static ParamsMultiInputActivity form(int row) {
        return open(openSettings(launch()), row, ParamsMultiInputActivity.class);
    }

    // The dashcam's Wi-Fi password (1554).
    @Test
    public void wifiPasswordIsChanged() {
        ParamsMultiInputActivity m = form(R.id.rl_wifi_config);
        // The name shown must be the first entry of Config.WIFI_PRE_LIST with "_TEST" appended,
        // which is the SSID the dashcam reports.
        String ssid = Config.WIFI_PRE_LIST[0] + "_TEST";
        assertEquals(ssid, text(m, R.id.tv_wifi_name));
        // Both password fields get the same value; the commit is expected to go through only after
        // both are filled.
        type(m, R.id.et_wifi_password, "abcd1234");
        type(m, R.id.et_wifi_password_second, "abcd1234");
        click(m, R.id.btn_commit);
        // The toast is checked only after the screen has finished, so it is the toast raised by
        // the commit.
        until(m::isFinishing);
        waitToast(m, R.string.toast_wifi_success);
        assertEquals(Arrays.asList(ssid, "abcd1234"), dashes("ap.ssid", "ap.passwd"));
        // The new password is kept on the phone as well, in preferences keyed by the SSID itself.
        assertEquals("abcd1234", PreferencesUtils.getString(m, ssid));
        until(() -> TestHost.received(1537));
    }

    // The dashcam joins a router (1552), then wifi_mode STA.
    @Test
    public void dashcamJoinsARouter() {
        SettingActivity s = openSettings(launch());
        LocationManager location = (LocationManager) s.getSystemService(Context.LOCATION_SERVICE);
        // The router list is set up with location reported on and exactly one scan result: a WPA2
        // network at 2412 MHz with a level of -50.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((WifiManager) s.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Arrays.asList(ShadowScanResult.newInstance("HomeRouter", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        WifiListActivity list = open(s, R.id.rl_wifi_sta_config, WifiListActivity.class);
        // The broadcast is what makes the list read the scan results, so the test waits until the
        // list holds that single row.
        list.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView lv = list.findViewById(R.id.lv_wifi);
        until(() -> lv.getCount() == 1);
        lv.performItemClick(null, 0, 0);
        // Tapping row 0 starts the connect screen, which is built here from the intent the list
        // fired.
        WifiConnectActivity connect = build(WifiConnectActivity.class, shadowOf(list).getNextStartedActivity());
        type(connect, R.id.et_wifi_password, "routerpass");
        click(connect, R.id.btn_login);
        waitDialog(connect, R.string.dialog_title_alert);
        // The router's SSID and password are already on the dashcam while the alert is still
        // showing; wifi_mode becomes STA only after the alert is confirmed.
        assertEquals(Arrays.asList("HomeRouter", "routerpass"), dashes("sta.ssid", "sta.passwd"));
        clickDialog(R.id.dialog_confirm);
        until(connect::isFinishing);
        assertEquals("STA", dash("wifi_mode"));
    }

    // Platform access (2050, type from the list, 2049).
    @Test
    public void platformAccessIsSet() {
        ParamsMultiInputActivity m = form(R.id.rl_platform_config);
        // Waits for the type text to fill in, which marks the dashcam's reply as applied, before
        // the defaults ehome and 7660 are checked.
        until(() -> text(m, R.id.tv_platform_type).length() > 0);
        assertEquals(Arrays.asList(m.getString(R.string.platform_type_ehome), "7660"),
                Arrays.asList(text(m, R.id.tv_platform_type), text(m, R.id.platform_port)));
        ParamsListActivity list = open(m, R.id.rl_platform_type, ParamsListActivity.class);
        // List row 1 must come back as the telematics label, and the dashcam stores it as type
        // "2".
        choose(list, 1);
        returnResult(m, list);
        assertEquals(m.getString(R.string.platform_type_telematics), text(m, R.id.tv_platform_type));
        ((ToggleButton) m.findViewById(R.id.platform_enable)).setChecked(true);
        type(m, R.id.platform_ip, "fleet.local");
        type(m, R.id.platform_id, "DEV01");
        // An 11-digit port, larger than the int maximum 2147483647, must be refused with the
        // failure toast; the same commit with 7660 then succeeds.
        type(m, R.id.platform_port, "76600000000");
        click(m, R.id.btn_commit);
        assertEquals(m.getString(R.string.setting_failure), ShadowToast.getTextOfLatestToast());
        type(m, R.id.platform_port, "7660");
        click(m, R.id.btn_commit);
        waitToast(m, R.string.setting_success);
        assertTrue(m.isFinishing());
        assertEquals(Arrays.asList("on", "fleet.local", "DEV01", "2"),
                dashes("platform.enable", "platform.ip", "platform.id", "platform.type"));
    }

    // Custom platform (2057, 2056).
    @Test
    public void customPlatformIsSet() {
        ParamsMultiInputActivity m = form(R.id.rl_platform_custom);
        // Port 8080 showing means the custom platform data has arrived; the terminal ID and serial
        // rows must be visible before they can be typed in.
        until(() -> "8080".equals(text(m, R.id.platform_port)));
        assertTrue(shown(m, R.id.rl_terminal_id) && shown(m, R.id.rl_serial_num));
        ((ToggleButton) m.findViewById(R.id.platform_enable)).setChecked(true);
        type(m, R.id.platform_ip, "fleet.local");
        type(m, R.id.platform_terminal_id, "T123456");
        type(m, R.id.platform_serial, "S12345678901");
        click(m, R.id.btn_commit);
        waitToast(m, R.string.setting_success);
        assertTrue(m.isFinishing());
        assertEquals(Arrays.asList("on", "T123456", "S12345678901"),
                dashes("custom.enable", "custom.term_id", "custom.transport_id"));
    }

    // 4G APN (1570, verify type from the list, 1569).
    @Test
    public void apnIsSet() {
        ParamsMultiInputActivity m = form(R.id.rl_apn_config);
        // An MTU of 1500 marks the loaded data; the APN starts as cmnet and the verify row as
        // choice 0 before choice 2 is picked from the list.
        until(() -> "1500".equals(text(m, R.id.four_g_mtu)));
        assertEquals("cmnet", text(m, R.id.four_g_apn));
        MyTextPreference verify = m.findViewById(R.id.four_g_verify);
        assertEquals(m.getString(R.string.four_g_verify_0), verify.getSummary());
        ParamsListActivity list = open(m, R.id.four_g_verify, ParamsListActivity.class);
        choose(list, 2);
        returnResult(m, list);
        assertEquals(m.getString(R.string.four_g_verify_2), verify.getSummary());
        type(m, R.id.four_g_apn, "internet");
        click(m, R.id.btn_commit);
        waitToast(m, R.string.setting_success);
        assertTrue(m.isFinishing());
        // The MTU goes back unchanged along with the edited APN and verify choice.
        assertEquals(Arrays.asList("internet", "2", "1500"), dashes("apn.apn", "apn.verify", "apn.mtu"));
    }

    // The connection lost before the 4G (1570) or platform (2050) data came: commit is safe.
    @Test
    public void formsCommittedWithoutTheirData() {
        SettingActivity s = openSettings(launch());
        // The client is stopped before either form opens, so neither form has any loaded values.
        AmbaUtil.getInstance().stopClient();
        until(() -> !AmbaUtil.getInstance().isClientEnable());
        ParamsMultiInputActivity apn = open(s, R.id.rl_apn_config, ParamsMultiInputActivity.class);
        click(apn, R.id.btn_commit);
        // An empty APN commit shows the failure toast; the second commit, with only the MTU typed,
        // passes as long as it throws nothing.
        assertEquals(apn.getString(R.string.setting_failure), ShadowToast.getTextOfLatestToast());
        type(apn, R.id.four_g_mtu, "1500");
        click(apn, R.id.btn_commit);
        ParamsMultiInputActivity platform = open(s, R.id.rl_platform_config, ParamsMultiInputActivity.class);
        // Waits up to 20 s for the platform form's latest dialog to close before filling the form.
        TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        type(platform, R.id.platform_port, "7660");
        type(platform, R.id.platform_id, "DEV01");
        click(platform, R.id.btn_commit);
        // With no data loaded, the platform commit must leave the form open.
        assertFalse(platform.isFinishing());
    }

    // Factory reset (12, 32), reboot (32).
    @Test
    public void factoryResetAndReboot() {
        SettingActivity s = openSettings(launch());
        click(s, R.id.rl_reset);
        clickDialog(R.id.dialog_confirm);
        // A confirmed reset must reboot the dashcam once and close Settings; the reset itself is
        // counted separately.
        until(() -> TestHost.dashcam.rebootCount() == 1 && s.isFinishing());
        assertEquals(1, TestHost.dashcam.resetCount());
        waitToast(s, R.string.reset_success);

        // Settings is opened again from the finished screen's intent; the reboot row must take the
        // shared reboot count to 2.
        SettingActivity s2 = settings(s.getIntent());
        click(s2, R.id.rl_reboot);
        clickDialog(R.id.dialog_confirm);
        until(() -> TestHost.dashcam.rebootCount() == 2 && s2.isFinishing());
    }

    // Time zone (114).
    @Test
    public void timeZoneIsSet() {
        TimezoneActivity tz = open(openSettings(launch()), R.id.rl_timezone, TimezoneActivity.class);
        ListView lv = tz.findViewById(R.id.lv_timezone);
        // Scans the list row by row for the entry; the loop has no bound, so that entry has to be
        // in the list.
        int pos = 0;
        while (!"GMT+09:00".equals(lv.getItemAtPosition(pos))) {
            pos++;
        }
        lv.performItemClick(null, pos, pos);
        until(tz::isFinishing);
        waitToast(tz, R.string.setting_success);
        assertEquals("GMT+09:00", dash("time_zone"));
    }

    // Summer time (105, 112).
    @Test
    public void summerTimeIsSet() {
        SummerTimeActivity st = open(openSettings(launch()), R.id.rl_summer_time, SummerTimeActivity.class);
        // Waits for bias 60 to show, so the start date asserted next is the dashcam's own value.
        until(() -> "60".equals(text(st, R.id.tv_bias)));
        assertEquals("m3.2.0 2:0", text(st, R.id.tv_start_date));
        click(st, R.id.tb_summer_enable);
        click(st, R.id.rl_bias);
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker bias = d.findViewById(R.id.number_picker);
        // Picker value 4 must show as a bias of 120 once the dialog is confirmed.
        bias.setValue(4);
        TestHost.tap(d, R.id.dialog_confirm);
        assertEquals("120", text(st, R.id.tv_bias));
        click(st, R.id.btn_commit);
        until(st::isFinishing);
        waitToast(st, R.string.setting_success);
        // The end date was never edited, yet the commit stores it together with the enable flag
        // and the new bias.
        assertEquals(Arrays.asList("1", "120", "m11.1.0"), dashes("dst.daylight_saving", "dst.DST_Bias", "dst.end_date"));
    }

    // A reserved parameter "name:..,param:.." edited; its name stays once Settings loads again.
    @Test
    public void reservedParameterIsEdited() {
        SettingActivity s = openSettings(launch());
        ResvActivity r = open(s, R.id.rl_resv, ResvActivity.class);
        MyTextPreference row = r.findViewById(R.id.resv_1_textpreference);
        // The row splits the stored string, using the name part as its title and the param part as
        // its summary.
        assertEquals("Fleet", row.getTitle());
        assertEquals("A100", row.getSummary());
        row.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.resv_cotent)).setText("B200");
        clickDialog(R.id.dialog_confirm);
        until(() -> "B200".equals(row.getSummary()));
        // The full "name:..,param:.." string must be on the dashcam and in Constant.resv1 alike.
        assertEquals("name:Fleet,param:B200", dash("resv"));
        assertEquals("name:Fleet,param:B200", Constant.resv1);
        waitToast(r, R.string.setting_success);
        // A fresh Settings and reserved screen must still title the row Fleet, with the new param
        // B200 as its summary.
        MyTextPreference again = open(settings(s.getIntent()), R.id.rl_resv, ResvActivity.class).findViewById(R.id.resv_1_textpreference);
        assertEquals("Fleet = B200", again.getTitle() + " = " + again.getSummary());
    }

    // Summer time: subscribed before it reads, a failed read is shown.
    @Test
    public void summerTimeReadFailureIsShown() {
        // No launch happens here, so the test only waits until the client is disabled; the summer
        // time screen is then built directly and must report its failed read as error_unknown.
        until(() -> !AmbaUtil.getInstance().isClientEnable());
        waitToast(Robolectric.buildActivity(SummerTimeActivity.class).setup().get(), R.string.error_unknown);
    }
}

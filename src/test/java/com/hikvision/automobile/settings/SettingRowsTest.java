/*
 * Tests the camera settings screen against the dashcam: which rows the keys and cmd_capability of
 * reply 3 show, how choices, switches, typed values and pickers reach the dashcam and the screen,
 * and which inputs are refused with nothing sent. Each test starts through SettingHost.launch,
 * sometimes with table lines overridden, and walks from one screen to the next with its open and
 * returnResult helpers. After each test, end destroys every screen built and ends the client.
 */
package com.hikvision.automobile.settings;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.DeviceInfoActivity;
import com.hikvision.automobile.activity.ParamsInputActivity;
import com.hikvision.automobile.activity.ParamsListActivity;
import com.hikvision.automobile.activity.ParamsMultiInputActivity;
import com.hikvision.automobile.activity.ResvActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.PreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.hikvision.automobile.settings.SettingHost.*;
import static org.junit.Assert.*;

/** Camera settings rows, their values and pickers, and the input checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingRowsTest {

    @After
    public void end() {
        // Destroying the screens stops their timers, so they do not go on ticking into the next
        // test.
        tearDown();
    }

    // Rows by the keys and cmd_capability of reply 3; values, SD status, clock.
    @Test
    public void loadShowsTheDeviceParameters() {
        SettingActivity s = openSettings(launch());
        assertEquals(s.getString(R.string.language_english), text(s, R.id.tv_language));
        assertTrue(((ToggleButton) s.findViewById(R.id.tb_sound)).isChecked());
        assertFalse(((ToggleButton) s.findViewById(R.id.tb_auto_rotate)).isChecked());
        for (int row : new int[]{R.id.rl_sd_info, R.id.rl_sd_format, R.id.rl_sd_lock, R.id.rl_sd_reset,
                R.id.rl_wifi_sta_config, R.id.rl_wifi_config, R.id.rl_reset, R.id.rl_reboot, R.id.rl_device_info,
                R.id.rl_platform_config, R.id.rl_platform_custom, R.id.rl_apn_config, R.id.rl_resv}) {
            // The row's resource name is the failure message, so the assertion names the hidden
            // row.
            assertTrue(s.getResources().getResourceEntryName(row), shown(s, row));
        }
        waitStatus(s, "unlocked");
        // While the card is unlocked, the SD reset row is disabled.
        assertFalse(s.findViewById(R.id.rl_sd_reset).isEnabled());
        String time = text(s, R.id.tv_date_time);
        // The clock text must change within 3 s, which shows the screen's timer is running.
        TestHost.idleUntil(() -> !time.equals(text(s, R.id.tv_date_time)), 3000);
        // left, its clock stops
        leave(s);
        // Once the screen has been left, its clock text must stay the same over 2.5 s.
        String last = text(s, R.id.tv_date_time);
        pause(2500);
        assertEquals(last, text(s, R.id.tv_date_time));
        // format (4) alone shows the format row, not the SD info row (100)
        TestHost.dashcam.setSetting("cmd_capability", "[{\"cmd0\":4}]");
        SettingActivity format = settings(s.getIntent());
        assertTrue(shown(format, R.id.rl_sd_format) && !shown(format, R.id.rl_sd_info));
        // no cmd_capability: fixed rows, STA and platform from v1.2.0
        TestHost.dashcam.setSetting("cmd_capability", "");
        SettingActivity fixed = settings(s.getIntent());
        assertTrue(shown(fixed, R.id.rl_wifi_sta_config) && shown(fixed, R.id.rl_platform_config));
        assertFalse(shown(fixed, R.id.rl_apn_config));
    }

    // Options from the device (9), one set (2); a new video standard reloads all (3).
    @Test
    public void choiceIsPickedFromTheDeviceOptions() {
        SettingActivity s = openSettings(launch());
        ParamsListActivity list = open(s, R.id.rl_video_quality, ParamsListActivity.class);
        choose(list, 2);
        returnResult(s, list);
        assertEquals("sfine", dash("video_quality"));
        assertEquals(s.getString(R.string.video_quality_sfine), text(s, R.id.tv_video_quality));
        waitToast(s, R.string.setting_success);
        // Taken before the standard is changed, so exactly one more load is expected after it.
        long loads = sent(3);
        pause(600);
        ParamsListActivity standard = open(s, R.id.rl_video_standard, ParamsListActivity.class);
        choose(standard, 1);
        returnResult(s, standard);
        assertEquals("NTSC", dash("video_standard"));
        until(() -> sent(3) == loads + 1);
    }

    // Switches; one the device refuses goes back, with the reason.
    @Test
    public void switchIsSetOrPutBack() {
        // With this table line, the dashcam refuses a change to motion_detect.
        SettingActivity s = openSettings(launch("motion_detect=off|off"));
        ToggleButton sound = s.findViewById(R.id.tb_sound);
        sound.performClick();
        until(() -> "off".equals(dash("sound_switch")));
        waitToast(s, R.string.setting_success);
        // Setting the sound switch also updates the app-wide voice status.
        assertEquals("off", Constant.VOICE_STATUS);
        ToggleButton motion = s.findViewById(R.id.tb_motion_detect);
        motion.performClick();
        until(() -> !motion.isChecked());
        // The refusal rolls the toggle back, shows the unknown-error reason and leaves the dashcam
        // value as it was.
        assertEquals(s.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertEquals("off", dash("motion_detect"));
    }

    // Car plate (train info takes the same path).
    @Test
    public void carPlateIsTypedIn() {
        SettingActivity s = openSettings(launch());
        ParamsInputActivity input = open(s, R.id.rl_car_plate_num, ParamsInputActivity.class);
        // The input starts from the dashcam's current plate.
        assertEquals("ABC1234", text(input, R.id.et_input));
        type(input, R.id.et_input, "XYZ7654");
        click(input, R.id.btn_commit);
        returnResult(s, input);
        assertEquals("XYZ7654", dash("car_plate_num"));
        assertEquals("XYZ7654", text(s, R.id.tv_car_plate_num));
    }

    // Auto sync on: a hint; off: the picker sets the clock.
    @Test
    public void dateTimeHintOrPicker() {
        SettingActivity s = openSettings(launch());
        click(s, R.id.rl_date_time);
        waitToast(s, R.string.auto_sync_time_setting_hint);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With auto sync turned off, the next click opens the picker dialog instead of the hint.
        PreferencesUtils.putBoolean(s, "autoSyncTime", false);
        click(s, R.id.rl_date_time);
        // Unticking the sync box makes the picked values count; DatePicker months are zero-based,
        // so 4 is stored as month 05.
        Dialog d = ShadowDialog.getLatestDialog();
        ((CheckBox) d.findViewById(R.id.syn_system_time)).setChecked(false);
        ((DatePicker) d.findViewById(R.id.date)).updateDate(2030, 4, 6);
        ((NumberPicker) d.findViewById(R.id.hour)).setValue(7);
        ((NumberPicker) d.findViewById(R.id.minute)).setValue(8);
        TestHost.tap(d, R.id.btn_sure);
        waitToast(s, R.string.setting_success);
        // The check stops at the first digit of the minute.
        assertTrue(dash("date_time").startsWith("2030-05-06 07:0"));
        assertTrue(text(s, R.id.tv_date_time).startsWith("2030-05-06 07:0"));
    }

    // Park-monitor threshold and horizon line pickers.
    @Test
    public void pickersSetTheirValue() {
        SettingActivity s = openSettings(launch());
        click(s, R.id.rl_park_monitor_threshold);
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker picker = d.findViewById(R.id.number_picker);
        assertEquals(200, picker.getValue());
        picker.setValue(230);
        clickDialog(R.id.dialog_confirm);
        // The row text updates before the dashcam confirms, so the value and the closed dialog are
        // awaited separately.
        assertEquals("230", text(s, R.id.tv_park_monitor_threshold));
        until(() -> !d.isShowing() && "230".equals(dash("park_monitor_threshold")));

        click(s, R.id.rl_horizontal_line);
        Dialog d2 = ShadowDialog.getLatestDialog();
        NumberPicker line = d2.findViewById(R.id.number_picker);
        assertEquals(60, line.getValue());
        line.setValue(70);
        clickDialog(R.id.dialog_confirm);
        until(() -> !d2.isShowing() && "70".equals(dash("horizonline")));
        // The horizon line value is also saved in preferences as horizontal_line_ratio.
        assertEquals(70, PreferencesUtils.getInt(s, "horizontal_line_ratio", 0));
    }

    // Device info from reply 11.
    @Test
    public void deviceInfoIsShown() {
        DeviceInfoActivity info = open(openSettings(launch()), R.id.rl_device_info, DeviceInfoActivity.class);
        assertEquals("DC100-F1", text(info, R.id.tv_camera_type));
        assertEquals("V1.0.0", text(info, R.id.tv_fimr_ver));
    }

    /**
     * Commits, then expects the given hint as the latest toast.
     */
    private static void refused(Activity a, int hintId) {
        click(a, R.id.btn_commit);
        assertEquals(a.getString(hintId), ShadowToast.getTextOfLatestToast());
    }

    // Input rules: what breaks one is refused, nothing is sent.
    @Test
    public void inputChecks() {
        SettingActivity s = openSettings(launch());
        // The set-request count is taken before the bad inputs, so any send among them would
        // change it.
        long sets = sent(2);
        ParamsInputActivity plate = open(s, R.id.rl_car_plate_num, ParamsInputActivity.class);
        // This plate is refused, while "XYZ7654" in carPlateIsTypedIn is accepted.
        type(plate, R.id.et_input, "AB1234");
        refused(plate, R.string.car_plate_num_error);
        ParamsInputActivity train = open(s, R.id.rl_train_info, ParamsInputActivity.class);
        type(train, R.id.et_input, "AB12-3-4-5");
        refused(train, R.string.train_info_num_error);
        ResvActivity resv = open(s, R.id.rl_resv, ResvActivity.class);
        click(resv, R.id.resv_2_textpreference);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.resv_cotent)).setText("123456789012345678901234567890123");
        // The text holds 33 characters and is refused as too long.
        clickDialog(R.id.dialog_confirm);
        assertEquals(resv.getString(R.string.resv_toomuch), ShadowToast.getTextOfLatestToast());
        assertEquals(sets, sent(2));

        // The SD lock row needs the card status to have loaded first.
        waitStatus(s, "unlocked");
        ParamsMultiInputActivity sd = open(s, R.id.rl_sd_lock, ParamsMultiInputActivity.class);
        type(sd, R.id.et_psd, "12ab345");
        assertEquals("12345", text(sd, R.id.et_psd));
        // The letters were filtered out, and the remaining five digits are refused.
        refused(sd, R.string.psd_enter_hint);
        type(sd, R.id.et_psd, "123456");
        type(sd, R.id.et_psd_2, "123465");
        refused(sd, R.string.psd_different_hint);
        ParamsMultiInputActivity ap = open(s, R.id.rl_wifi_config, ParamsMultiInputActivity.class);
        type(ap, R.id.et_wifi_password, "abc1234");
        refused(ap, R.string.toast_password_less);
        // None of the refused password inputs sent a request.
        assertEquals(0, sent(104) + sent(1554));

        ParamsMultiInputActivity custom = open(s, R.id.rl_platform_custom, ParamsMultiInputActivity.class);
        // The custom platform fields are filled asynchronously, so the port is awaited before
        // typing.
        until(() -> "8080".equals(text(custom, R.id.platform_port)));
        type(custom, R.id.platform_terminal_id, "AB-12345678");
        type(custom, R.id.platform_serial, "S1234567890123");
        // The filters drop the hyphen and cap the terminal id at 7 characters, so "AB-12345678"
        // becomes "AB12345"; the serial is cut to 12.
        assertEquals("AB12345", text(custom, R.id.platform_terminal_id));
        assertEquals("S12345678901", text(custom, R.id.platform_serial));
        EditText terminal = custom.findViewById(R.id.platform_terminal_id);
        // Replacing the whole 7-character selection checks that the filter accepts an edit that
        // shortens the field.
        terminal.setSelection(0, 7);
        terminal.getText().replace(terminal.getSelectionStart(), terminal.getSelectionEnd(), "T7");
        assertEquals("T7", text(custom, R.id.platform_terminal_id));
        // An over-long port is refused at commit, and no 2056 request goes out.
        type(custom, R.id.platform_port, "80800000000");
        refused(custom, R.string.setting_failure);
        assertEquals(0, sent(2056));
    }
}

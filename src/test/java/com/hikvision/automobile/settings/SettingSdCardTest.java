/*
 * Robolectric tests of the SD card rows in camera Settings: info, lock, unlock, reset and format,
 * with the different paths taken by newer firmware (reboot after a change) and by v1.0.0 or no
 * cmd_capability (no reboot, fixed rows, format ended by a reply). Two helpers prepare state: lock
 * commits 123456 from an unlocked card, and lockedCard opens Settings with the card already
 * locked. Results are checked on three sides: dashcam keys, the dashcam's media folders and reboot
 * counter, and what the screens show afterwards.
 */
package com.hikvision.automobile.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.ParamsMultiInputActivity;
import com.hikvision.automobile.activity.SDInfoActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.utils.TranslateUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Dashcam;

import static com.hikvision.automobile.settings.SettingHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Camera settings of the SD card, their protocol and firmware branches. */
@RunWith(RobolectricTestRunner.class)
public class SettingSdCardTest {

    /**
     * JUnit always runs the host's tearDown after each test, so the next test starts from a new
     * launch.
     */
    @After
    public void end() {
        tearDown();
    }

    /** The lock row, 123456 typed twice, committed. */
    private static ParamsMultiInputActivity lock(SettingActivity s) {
        // Waits for the unlocked status first, since the lock row offers setting a password only
        // when the card is unlocked.
        waitStatus(s, "unlocked");
        ParamsMultiInputActivity m = open(s, R.id.rl_sd_lock, ParamsMultiInputActivity.class);
        type(m, R.id.et_psd, "123456");
        type(m, R.id.et_psd_2, "123456");
        click(m, R.id.btn_commit);
        return m;
    }

    /** Settings, the card locked with 123456. */
    private static SettingActivity lockedCard() {
        // lockCard runs between launch and opening Settings, so the status row must read locked
        // when Settings loads.
        MainActivity main = launch();
        lockCard();
        SettingActivity s = openSettings(main);
        waitStatus(s, "locked");
        return s;
    }

    // SD info (100); with no card the SD rows are disabled.
    @Test
    public void sdInfoIsShownOrNoCard() {
        SettingActivity s = openSettings(launch());
        SDInfoActivity info = open(s, R.id.rl_sd_info, SDInfoActivity.class);
        // The test dashcam reports 29.72GB total and 85% residual life.
        assertEquals("29.72GB", text(info, R.id.tv_total_space));
        assertEquals("85%", text(info, R.id.tv_residual_life));
        // Clearing residual_life must show the unknown string rather than a blank or a number.
        TestHost.dashcam.setSetting("sdinfo.residual_life", null);
        SDInfoActivity noLife = open(s, R.id.rl_sd_info, SDInfoActivity.class);
        assertEquals(s.getString(R.string.unknown), text(noLife, R.id.tv_residual_life));
        TestHost.dashcam.setSetting("sd_card_status", "no card");
        // A new Settings is needed to pick up the no-card status; the lock and format rows are
        // then disabled, and SD info shows only its no-card layout.
        SettingActivity s2 = settings(s.getIntent());
        assertFalse(s2.findViewById(R.id.rl_sd_lock).isEnabled() || s2.findViewById(R.id.rl_sd_format).isEnabled());
        SDInfoActivity none = open(s2, R.id.rl_sd_info, SDInfoActivity.class);
        assertTrue(shown(none, R.id.ll_no_card) && !shown(none, R.id.ll_sd_info));
    }

    // Lock (104); the reboot closes the settings, which then show the card locked.
    @Test
    public void sdCardIsLockedWithPassword() {
        SettingActivity s = openSettings(launch());
        ParamsMultiInputActivity m = lock(s);
        waitDialog(m, R.string.need_to_root);
        // The password is on the dashcam as PSD_123456 before the reboot dialog is confirmed.
        assertEquals(PSD_123456, dash("sdlock.sd_passwd"));
        clickDialog(R.id.dialog_confirm);
        until(() -> TestHost.dashcam.rebootCount() == 1 && s.isFinishing() && m.isFinishing());
        // Settings reopened after the reboot must load the status as locked.
        waitStatus(settings(s.getIntent()), "locked");
    }

    // Unlock: password checked against the device's (103), 102, reboot.
    @Test
    public void sdCardIsUnlockedWithItsPassword() {
        SettingActivity s = lockedCard();
        ParamsMultiInputActivity m = open(s, R.id.rl_sd_lock, ParamsMultiInputActivity.class);
        // The extra confirms the screen opened in unlock mode, asking for the current password.
        assertEquals("input_sd_psd", m.getIntent().getStringExtra("setting_param"));
        type(m, R.id.et_psd, "654321");
        click(m, R.id.btn_commit);
        assertEquals(m.getString(R.string.psd_error_hint), ShadowToast.getTextOfLatestToast());
        // A wrong password is turned away on the phone: the error hint toast appears and no
        // request 102 is sent.
        assertEquals(0, sent(102));
        type(m, R.id.et_psd, "123456");
        click(m, R.id.btn_commit);
        waitDialog(m, R.string.need_to_root);
        // After the right password, the dashcam status is unlocked even before the reboot dialog
        // is confirmed.
        assertEquals("unlocked", dash("sdlock.sd_status"));
        clickDialog(R.id.dialog_confirm);
        until(() -> TestHost.dashcam.rebootCount() == 1 && s.isFinishing());
    }

    // SD reset (forced unlock, formats), reboot.
    @Test
    public void sdCardIsReset() {
        SettingActivity s = lockedCard();
        click(s, R.id.rl_sd_reset);
        clickDialog(R.id.dialog_confirm);
        until(() -> TestHost.dashcam.rebootCount() == 1 && s.isFinishing());
        // A reset unlocks the card with an empty password and empties the normal video folder.
        assertEquals(Arrays.asList("unlocked", ""), dashes("sdlock.sd_status", "sdlock.sd_passwd"));
        assertTrue(TestHost.dashcam.mediaNames(Dashcam.NORMAL_PATH).isEmpty());
    }

    // Format (F1: ended by format_success); card and album emptied.
    @Test
    public void sdCardIsFormatted() {
        MainActivity main = launch();
        // Tab 1 is opened first so the album grid loads real files; that lets the test watch it
        // change to the empty layout after the format.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        View album = main.findViewById(R.id.view_pager_album);
        GridView grid = album.findViewById(R.id.file_grid_view);
        TestHost.idleUntil(() -> grid.isShown() && grid.getChildCount() > 0, 10000);
        // Back on tab 0 so Settings opens from the main screen as in the other tests.
        tabs.getChildAt(0).performClick();
        SettingActivity s = openSettings(main);
        click(s, R.id.rl_sd_format);
        clickDialog(R.id.dialog_confirm);
        waitToast(s, R.string.sd_clean_success);
        // The normal, event and photo folders must all be empty; the folder name is the assert
        // message.
        for (String folder : new String[]{Dashcam.NORMAL_PATH, Dashcam.EVENT_PATH, Dashcam.PHOTO_PATH}) {
            assertTrue(folder, TestHost.dashcam.mediaNames(folder).isEmpty());
        }
        View empty = album.findViewById(R.id.album_empty_layout);
        // The album, already loaded, must switch to its empty layout and hide the grid without
        // being reopened.
        until(() -> empty.getVisibility() == View.VISIBLE && grid.getVisibility() != View.VISIBLE);
    }

    // F1: a refused format restarts the heartbeat (date_time, 1) that it stopped.
    @Test
    public void refusedFormatRestartsTheHeartbeat() {
        SettingActivity s = openSettings(launch());
        // With no card the format is refused with error_unknown.
        TestHost.dashcam.setSetting("sd_card_status", "no card");
        click(s, R.id.rl_sd_format);
        clickDialog(R.id.dialog_confirm);
        waitToast(s, R.string.error_unknown);
        // Counts the id 1 messages sent so far, then waits up to 8 s for another to show the
        // heartbeat is running again.
        long beats = sent(1);
        TestHost.idleUntil(() -> sent(1) > beats, 8000);
    }

    // v1.0.0, no reboot: lock 104 then 102; unlock checks against the value stored (104, 103); only reset says so.
    @Test
    public void oldProtocolLocksUnlocksAndResetsWithoutReboot() {
        // The session reports version v1.0.0, which takes the path without reboots.
        SettingActivity s = openSettings(launch("session.version=v1.0.0"));
        ParamsMultiInputActivity m = lock(s);
        // The lock result is handed back to Settings, which must then show locked and enable the
        // reset row without being reloaded.
        returnResult(s, m);
        waitToast(m, R.string.sd_lock_success);
        assertEquals(Arrays.asList("locked", PSD_123456), dashes("sdlock.sd_status", "sdlock.sd_passwd"));
        assertEquals(TranslateUtil.translateToCN("locked", s), text(s, R.id.tv_sd_lock));
        assertTrue(s.findViewById(R.id.rl_sd_reset).isEnabled());

        // Unlocking runs on a new Settings so the locked status is read from the dashcam.
        SettingActivity s2 = settings(s.getIntent());
        waitStatus(s2, "locked");
        ParamsMultiInputActivity u = open(s2, R.id.rl_sd_lock, ParamsMultiInputActivity.class);
        type(u, R.id.et_psd, "123456");
        click(u, R.id.btn_commit);
        returnResult(s2, u);
        waitToast(u, R.string.sd_unlock_success);
        assertEquals("unlocked", dash("sdlock.sd_status"));
        assertEquals(TranslateUtil.translateToCN("unlocked", s2), text(s2, R.id.tv_sd_lock));
        // A plain unlock must not show the reset success toast.
        assertFalse(ShadowToast.showedToast(s.getString(R.string.sd_reset_success)));

        lockCard();
        SettingActivity s3 = settings(s.getIntent());
        waitStatus(s3, "locked");
        // The card is locked again, and the reset ends with the success toast, an unlocked status,
        // an empty password and no reboot, leaving Settings open.
        click(s3, R.id.rl_sd_reset);
        clickDialog(R.id.dialog_confirm);
        waitToast(s3, R.string.sd_reset_success);
        assertEquals(TranslateUtil.translateToCN("unlocked", s3), text(s3, R.id.tv_sd_lock));
        assertEquals("", dash("sdlock.sd_passwd"));
        assertEquals(0, TestHost.dashcam.rebootCount());
        assertFalse(s3.isFinishing());
    }

    // No cmd_capability: fixed rows (STA, platform from v1.2.0); not F1: format ends by reply 4, sd_format.
    @Test
    public void fixedRowsAndFormatByReply() {
        // An empty cmd_capability with v1.0.0 and camera type DC200 leaves only the fixed rows.
        SettingActivity s = openSettings(launch("session.version=v1.0.0", "cmd_capability=", "info.camera_type=DC200"));
        for (int row : new int[]{R.id.rl_sd_info, R.id.rl_sd_format, R.id.rl_sd_lock, R.id.rl_wifi_config,
                R.id.rl_reset, R.id.rl_reboot, R.id.rl_device_info}) {
            assertTrue(shown(s, row));
        }
        // The STA, platform and APN rows stay hidden on this version.
        for (int row : new int[]{R.id.rl_wifi_sta_config, R.id.rl_platform_config, R.id.rl_apn_config}) {
            assertFalse(shown(s, row));
        }
        click(s, R.id.rl_sd_format);
        clickDialog(R.id.dialog_confirm);
        waitToast(s, R.string.sd_clean_success);
        // The format's end must send an sd_format broadcast and empty the normal folder.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "sd_format".equals(i.getAction())));
        assertTrue(TestHost.dashcam.mediaNames(Dashcam.NORMAL_PATH).isEmpty());
    }
}

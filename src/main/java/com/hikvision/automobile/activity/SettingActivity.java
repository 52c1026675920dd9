/*
 * Shows and edits the connected camera's settings. One request fetches every parameter, and the
 * reply fills toggle rows and text rows. Any row whose key is missing from that reply is hidden.
 * Changes go back through AmbaUtil, and every reply comes through receiverMessage to MyHandler,
 * which dispatches on the message ID. Option lists open ParamsListActivity, while text and
 * multi-field settings open their own screens, and their results return through onActivityResult
 * to update the summaries. A date-time dialog driven by a one-second Timer, together with the
 * self-reposting updateTime runnable, keeps the shown clocks ticking between camera replies.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.customview.CustomDialog;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.ChangeWIFIJson;
import com.hikvision.automobile.model.GetAllParamsJson;
import com.hikvision.automobile.model.GetDeviceInfoJson;
import com.hikvision.automobile.model.GetOptionsJson;
import com.hikvision.automobile.model.GetSDInfoJson;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置界面
 */

public class SettingActivity extends BaseActivity implements AmbaListener {

    /**
     * Also the key under which the AmbaUtil listener is registered in addSubscribeList and removed
     * in onDestroy, so both calls must use this same value.
     */
    private final String TAG = SettingActivity.class.getSimpleName();

    /**
     * The rl fields are clickable rows and the tv and tb fields their summary views.
     * setTextSummary and setSwitchChecked hide or show a row by casting the summary view's parent
     * to RelativeLayout, so each tv and tb view must sit directly inside its row in the layout.
     */
    private RelativeLayout rlLanguage;
    private TextView tvLanguage;
    private ToggleButton tbAutoRotate;
    private RelativeLayout rlPowerOffDelay;
    private TextView tvPowerOffDelay;
    private RelativeLayout rlCarPlateNum;
    private TextView tvCarPlateNum;
    private RelativeLayout rlDateTime;
    private TextView tvDateTime;
    private RelativeLayout rlAutoPowerOff;
    private TextView tvAutoPowerOff;
    private ToggleButton tbPressVoice;
    private ToggleButton tbSpeakerVoice;
    private RelativeLayout rlDeviceInfo;
    private RelativeLayout rlTrainInfo;
    private TextView tvTrainInfo;
    private RelativeLayout rlWifiConfig;
    private RelativeLayout rlWifiStaConfig;
    private RelativeLayout rlWifiAutoShutdown;
    private TextView tvWifiAutoShutdown;
    private ToggleButton tbMobileData;
    private ToggleButton tbGPS;
    private RelativeLayout rlPlatformConfig;
    private RelativeLayout rlPlatformCustom;
    private RelativeLayout rlApnConfig;
    private RelativeLayout rlVideoResolution;
    private TextView tvVideoResolution;
    private RelativeLayout rlVideoRatio;
    private TextView tvVideoRatio;
    private RelativeLayout rlVideoEncodeMode;
    private TextView tvVideoEncodeMode;
    private RelativeLayout rlVideoEncodeMode2;
    private TextView tvVideoEncodeMode2;
    private RelativeLayout rlVideoQuality;
    private TextView tvVideoQuality;
    private ToggleButton tbDistCorr;
    private RelativeLayout rlVideoStandard;
    private TextView tvVideoStandard;
    private ToggleButton tbWdr;
    private RelativeLayout rlVideoDuration;
    private TextView tvVideoDuration;
    private ToggleButton tbSound;
    private ToggleButton tbCycleOver;
    private ToggleButton tbLinkCapture;
    private ToggleButton tbSubRecord;
    private RelativeLayout rlSDInfo;
    private RelativeLayout rlSDLock;
    private TextView tvSDLock;
    private RelativeLayout rlSDReset;
    private ToggleButton tbAbnormalTip;
    private RelativeLayout rlSDFormat;
    private ToggleButton tbFatigueDrivingTip;
    private ToggleButton tbTurnOnLightTip;
    private ToggleButton tbTrafficLightRemind;
    private ToggleButton tbFrontStartRemind;
    private RelativeLayout rlSensor;
    private TextView tvSensor;
    private ToggleButton tbParkMonitor;
    private RelativeLayout rlParkMonitorThreshold;
    private TextView tvParkMonitorThreshold;
    private ToggleButton tbSpeedLimitRecognition;
    private RelativeLayout rlIntelligentDriving;
    private TextView tvIntelligentDriving;
    private RelativeLayout rlOverspeedAlarm;
    private TextView tvOverspeedAlarm;
    private ToggleButton tbMotionDetect;
    private RelativeLayout rlAdasMode;
    private TextView tvAdasMode;
    private RelativeLayout rlHorizontalLine;
    private TextView tvHorizontalLine;
    private RelativeLayout rlReset;
    private RelativeLayout rlReboot;
    private RelativeLayout rlResv;
    private RelativeLayout rlTimezone;
    private TextView tvTimezone;
    private RelativeLayout rlSummerTime;
    private TextView tvSummerTime;

    /**
     * Turns a nonzero rval from a reply into a message index and then a reason text; created in
     * init and read only by the error branch of MyHandler.
     */
    private ErrorInfo mErrorInfo;

    /**
     * The three request codes tell onActivityResult what to do. Results for 100 and 300 are
     * written back with setReturnSettingSummary, and results for 400 are handled per param (SD
     * lock, unlock and format).
     */
    private final int REQUEST_CODE_SET_SINGLE_PARAM = 100;
    private final int REQUEST_CODE_SET_INPUT_PARAM = 300;
    private final int REQUEST_CODE_SET_MULTI_INPUT_PARAM = 400;

    /**
     * Raw option strings from a reply to request 9, at the same indexes as their translations in
     * mOptionListCN. setParams clears and refills both lists on each call and sends them as the
     * request array and the display array.
     */
    private List<String> mOptionList = new ArrayList<>();
    private List<String> mOptionListCN = new ArrayList<>();
    /**
     * The picker fields are reassigned each time showTimeChangeDialog inflates a new dialog, and
     * timeHandler writes into whichever pickers were assigned last.
     */
    private DatePicker datePicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;
    private CheckBox cbSyncSystemTime;
    /**
     * The hour, minute and second the dialog pickers show. timeHandler carries minutes into hours,
     * while the timer task advances mSecondNow under a lock on the activity.
     */
    private int mHourNow;
    private int mMinuteNow;
    private int mSecondNow;
    /**
     * A field rather than a local, so the last sync choice carries over to the next dialog
     * opening. The default true starts with the pickers disabled and takes the date from the
     * system clock on confirm.
     */
    private Boolean mSyncTime = true;

    /**
     * Filled by the reply to request 103 and passed as setting_summary to the unlock and format
     * screens; it stays empty until that reply arrives.
     */
    private String mSDPassword = "";
    /**
     * Set when an SD reset is confirmed. Case 102 acts only when this is true: on protocols above
     * v1.0.0 it reboots the camera, on older ones it shows the reset result.
     */
    private boolean mForceUnlock = false;
    /**
     * The on or off value of the most recent switch click, whatever its key. Case 2 copies it into
     * Constant.VOICE_STATUS when a sound_switch set succeeds.
     */
    private String mLastSettingValue = "";

    /**
     * Set when the date-time dialog is confirmed, so the matching date_time set reply shows a
     * success toast once and clears the flag; other date_time set replies stay silent.
     */
    private boolean mIsSettingDateTime = false;

    /**
     * The timer and task exist only while the date-time dialog is open. Each opening creates a new
     * pair, and canerTimerTask cancels and drops them.
     */
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Raised by notifications 112 and 114 just before they request the camera time; case 1 accepts
     * a date_time reply only while it is raised and then lowers it.
     */
    private boolean mTimeToUpdate = false;

    /**
     * Built with the no-argument Handler constructor during activity construction, so it runs on
     * the main thread's looper.
     */
    MyHandler myHandler = new MyHandler(this);

    /**
     * The views are bound before the listeners are set, because setListener dereferences the view
     * fields. The AmbaUtil listener is registered before getAllParams sends its request, so the
     * reply has a receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initTitleBar(getResources().getString(R.string.camera_manager));
        init();
        setupView();
        setListener();
        registerWifiReceiver(null, null);
        addSubscribeList();
        // Opens a progress dialog that the reply to request 3, or the error branch, dismisses.
        getAllParams();
    }

    /**
     * With the camera gone nothing on this screen can be read or set, so a warning is shown and
     * the activity closes.
     */
    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        showToastWarning(this, getString(R.string.camera_not_connected));
        finish();
    }

    /**
     * Registers 16 message IDs under TAG. The set matches the cases in MyHandler's switch one for
     * one, so a new reply type handled there should be added here too.
     */
    private void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(3);
        subscribeList.add(9);
        subscribeList.add(2);
        subscribeList.add(100);
        subscribeList.add(11);
        subscribeList.add(4);
        subscribeList.add(12);
        subscribeList.add(32);
        subscribeList.add(1555);
        subscribeList.add(101);
        subscribeList.add(102);
        subscribeList.add(103);
        subscribeList.add(7);
        subscribeList.add(1);
        subscribeList.add(114);
        subscribeList.add(112);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    /**
     * Must run before any reply is handled, because the error branch of MyHandler reads
     * mErrorInfo.
     */
    private void init() {
        mErrorInfo = new ErrorInfo(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the dialog timer and the updateTime loop, which would otherwise keep reposting itself
     * every second, and removes the listener so replies no longer reach this activity's handler.
     */
    @Override
    protected void onDestroy() {
        canerTimerTask();
        timeHandler.removeCallbacks(updateTime);
        AmbaUtil.getInstance().removeAmbaListener(TAG);
        super.onDestroy();
    }

    /**
     * Besides binding every row, gives the timezone and summer-time rows their click listeners
     * here, since setListener does not handle them.
     */
    public void setupView() {
        // 语言设置
        rlLanguage = (RelativeLayout) findViewById(R.id.rl_language);
        tvLanguage = (TextView) findViewById(R.id.tv_language);
        tbAutoRotate = (ToggleButton) findViewById(R.id.tb_auto_rotate);
        rlPowerOffDelay = (RelativeLayout) findViewById(R.id.rl_power_off_dalay);
        tvPowerOffDelay = (TextView) findViewById(R.id.tv_power_off_delay);
        rlCarPlateNum = (RelativeLayout) findViewById(R.id.rl_car_plate_num);
        tvCarPlateNum = (TextView) findViewById(R.id.tv_car_plate_num);
        rlDateTime = (RelativeLayout) findViewById(R.id.rl_date_time);
        tvDateTime = (TextView) findViewById(R.id.tv_date_time);
        rlAutoPowerOff = (RelativeLayout) findViewById(R.id.rl_auto_power_off);
        tvAutoPowerOff = (TextView) findViewById(R.id.tv_auto_power_off);
        tbPressVoice = (ToggleButton) findViewById(R.id.tb_press_voice);
        tbSpeakerVoice = (ToggleButton) findViewById(R.id.tb_speaker_voice);
        rlDeviceInfo = (RelativeLayout) findViewById(R.id.rl_device_info);
        rlTrainInfo = (RelativeLayout) findViewById(R.id.rl_train_info);
        tvTrainInfo = (TextView) findViewById(R.id.tv_train_info);
        rlWifiConfig = (RelativeLayout) findViewById(R.id.rl_wifi_config);
        rlWifiStaConfig = (RelativeLayout) findViewById(R.id.rl_wifi_sta_config);
        rlWifiAutoShutdown = (RelativeLayout) findViewById(R.id.rl_wifi_auto_shutdown);
        tvWifiAutoShutdown = (TextView) findViewById(R.id.tv_wifi_auto_shutdown);
        tbMobileData = (ToggleButton) findViewById(R.id.tb_mobile_data);
        tbGPS = (ToggleButton) findViewById(R.id.tb_gps);
        rlPlatformConfig = (RelativeLayout) findViewById(R.id.rl_platform_config);
        rlPlatformCustom = (RelativeLayout) findViewById(R.id.rl_platform_custom);
        rlApnConfig = (RelativeLayout) findViewById(R.id.rl_apn_config);
        rlVideoResolution = (RelativeLayout) findViewById(R.id.rl_video_resolution);
        tvVideoResolution = (TextView) findViewById(R.id.tv_video_resolution);
        rlVideoRatio = (RelativeLayout) findViewById(R.id.rl_video_ratio);
        tvVideoRatio = (TextView) findViewById(R.id.tv_video_ratio);
        rlVideoEncodeMode = (RelativeLayout) findViewById(R.id.rl_video_encode_mode);
        tvVideoEncodeMode = (TextView) findViewById(R.id.tv_video_encode_mode);
        rlVideoEncodeMode2 = (RelativeLayout) findViewById(R.id.rl_video_encode_mode_2);
        tvVideoEncodeMode2 = (TextView) findViewById(R.id.tv_video_encode_mode_2);
        rlVideoQuality = (RelativeLayout) findViewById(R.id.rl_video_quality);
        tvVideoQuality = (TextView) findViewById(R.id.tv_video_quality);
        tbDistCorr = (ToggleButton) findViewById(R.id.tb_dist_corr);
        rlVideoStandard = (RelativeLayout) findViewById(R.id.rl_video_standard);
        tvVideoStandard = (TextView) findViewById(R.id.tv_video_standard);
        tbWdr = (ToggleButton) findViewById(R.id.tb_wdr);
        rlVideoDuration = (RelativeLayout) findViewById(R.id.rl_video_duration);
        tvVideoDuration = (TextView) findViewById(R.id.tv_video_duration);
        tbSound = (ToggleButton) findViewById(R.id.tb_sound);
        tbCycleOver = (ToggleButton) findViewById(R.id.tb_cycle_over);
        tbLinkCapture = (ToggleButton) findViewById(R.id.tb_link_capture);
        tbSubRecord = (ToggleButton) findViewById(R.id.tb_sub_record);
        rlSDInfo = (RelativeLayout) findViewById(R.id.rl_sd_info);
        rlSDLock = (RelativeLayout) findViewById(R.id.rl_sd_lock);
        tvSDLock = (TextView) findViewById(R.id.tv_sd_lock);
        rlSDReset = (RelativeLayout) findViewById(R.id.rl_sd_reset);
        tbAbnormalTip = (ToggleButton) findViewById(R.id.tb_abnormal_tip);
        rlSDFormat = (RelativeLayout) findViewById(R.id.rl_sd_format);
        tbFatigueDrivingTip = (ToggleButton) findViewById(R.id.tb_fatigue_driving_tip);
        tbTurnOnLightTip = (ToggleButton) findViewById(R.id.tb_turn_on_light_tip);
        tbTrafficLightRemind = (ToggleButton) findViewById(R.id.tb_traffic_light_remind);
        tbFrontStartRemind = (ToggleButton) findViewById(R.id.tb_front_start_remind);
        rlSensor = (RelativeLayout) findViewById(R.id.rl_sensor);
        tvSensor = (TextView) findViewById(R.id.tv_sensor);
        tbParkMonitor = (ToggleButton) findViewById(R.id.tb_park_monitor);
        rlParkMonitorThreshold = (RelativeLayout) findViewById(R.id.rl_park_monitor_threshold);
        tvParkMonitorThreshold = (TextView) findViewById(R.id.tv_park_monitor_threshold);
        tbSpeedLimitRecognition = (ToggleButton) findViewById(R.id.tb_speed_limit_recognition);
        rlIntelligentDriving = (RelativeLayout) findViewById(R.id.rl_intelligent_driving);
        tvIntelligentDriving = (TextView) findViewById(R.id.tv_intelligent_driving);
        rlOverspeedAlarm = (RelativeLayout) findViewById(R.id.rl_overspeed_alarm);
        tvOverspeedAlarm = (TextView) findViewById(R.id.tv_overspeed_alarm);
        tbMotionDetect = (ToggleButton) findViewById(R.id.tb_motion_detect);
        rlAdasMode = (RelativeLayout) findViewById(R.id.rl_adas_mode);
        tvAdasMode = (TextView) findViewById(R.id.tv_adas_mode);
        rlHorizontalLine = (RelativeLayout) findViewById(R.id.rl_horizontal_line);
        tvHorizontalLine = (TextView) findViewById(R.id.tv_horizontal_line);
        rlReset = (RelativeLayout) findViewById(R.id.rl_reset);
        rlReboot = (RelativeLayout) findViewById(R.id.rl_reboot);
        rlResv = (RelativeLayout) findViewById(R.id.rl_resv);
        rlTimezone = (RelativeLayout) findViewById(R.id.rl_timezone);
        tvTimezone = (TextView) findViewById(R.id.tv_timezone);
        rlTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened without a result code, so nothing on this screen refreshes on return.
                // tvTimezone is blanked by setAllParams in any case.
                startActivity(new Intent(SettingActivity.this, TimezoneActivity.class));
            }
        });
        rlSummerTime = (RelativeLayout) findViewById(R.id.rl_summer_time);
        tvSummerTime = (TextView) findViewById(R.id.tv_summer_time);
        rlSummerTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingActivity.this, SummerTimeActivity.class));
            }
        });
    }

    /**
     * Most rows share one of three listeners: getOptionsListener for option lists,
     * changeSwitchClickListener for toggles and showDetailListener for info screens. Rows that
     * need text input, several fields or a confirmation dialog get their own listener.
     */
    public void setListener() {
        rlLanguage.setOnClickListener(getOptionsListener);
        // A ToggleButton has already flipped its checked state when its click listener runs, so
        // the shared listener sends the new state.
        tbAutoRotate.setOnClickListener(changeSwitchClickListener);

        // 延时关机
        rlPowerOffDelay.setOnClickListener(getOptionsListener);
        // 车牌号
        rlCarPlateNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input screen receives the key, title and current text, and its result comes
                // back under REQUEST_CODE_SET_INPUT_PARAM, where onActivityResult writes the
                // returned summary into the row.
                Intent intent = new Intent(SettingActivity.this, ParamsInputActivity.class);
                intent.putExtra("setting_param", "car_plate_num");
                intent.putExtra("setting_title", getString(R.string.car_plate_num));
                intent.putExtra("setting_summary", tvCarPlateNum.getText().toString());
                startActivityForResult(intent, REQUEST_CODE_SET_INPUT_PARAM);
            }
        });

        rlDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference defaults to true, so until it is stored as false a tap only shows
                // a hint and never opens the picker dialog.
                boolean autoSyncTime = PreferencesUtils.getBoolean(SettingActivity.this, "autoSyncTime", true);
                if (autoSyncTime) {
                    showToastWarning(SettingActivity.this, getString(R.string.auto_sync_time_setting_hint));
                } else {
                    showTimeChangeDialog();
                }
            }
        });

        // 屏幕自动关闭
        rlAutoPowerOff.setOnClickListener(getOptionsListener);
        // 按键提示音
        tbPressVoice.setOnClickListener(changeSwitchClickListener);
        // 扬声器开关
        tbSpeakerVoice.setOnClickListener(changeSwitchClickListener);
        rlDeviceInfo.setOnClickListener(showDetailListener);
        // 车次
        rlTrainInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ParamsInputActivity.class);
                intent.putExtra("setting_param", "train_info");
                intent.putExtra("setting_title", getString(R.string.train_info));
                intent.putExtra("setting_summary", tvTrainInfo.getText().toString());
                startActivityForResult(intent, REQUEST_CODE_SET_INPUT_PARAM);
            }
        });
        // wifi设置
        rlWifiConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result param set_wifi_ap has an empty case in onActivityResult, so this row
                // shows nothing new after returning.
                Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                intent.putExtra("setting_param", "set_wifi_ap");
                intent.putExtra("setting_title", getString(R.string.change_wifi_mode));
                startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
            }
        });
        rlWifiStaConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without a result code; the wifiMode extra of 1 is passed through
                // unchanged.
                Intent intent = new Intent(SettingActivity.this, WifiListActivity.class);
                intent.putExtra("wifiMode", 1);
                startActivity(intent);
            }
        });
        // wifi自动关闭
        rlWifiAutoShutdown.setOnClickListener(getOptionsListener);
        // 手机数据
        tbMobileData.setOnClickListener(changeSwitchClickListener);
        // GPS设置
        tbGPS.setOnClickListener(changeSwitchClickListener);
        // 平台配置
        rlPlatformConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                intent.putExtra("setting_param", "set_platform_info");
                intent.putExtra("setting_title", getString(R.string.platform_info));
                startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
            }
        });
        // 平台自定义配置
        rlPlatformCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                intent.putExtra("setting_param", "set_platform_info_custom");
                intent.putExtra("setting_title", getString(R.string.platform_info_custom));
                startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
            }
        });

        rlApnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                intent.putExtra("setting_param", "set_4g_info");
                intent.putExtra("setting_title", getString(R.string.four_g_info));
                startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
            }
        });
        // 分辨率
        rlVideoResolution.setOnClickListener(getOptionsListener);
        // 画面比例
        rlVideoRatio.setOnClickListener(getOptionsListener);
        // 编码方式
        rlVideoEncodeMode.setOnClickListener(getOptionsListener);
        // 编码方式
        rlVideoEncodeMode2.setOnClickListener(getOptionsListener);
        // 画面质量
        rlVideoQuality.setOnClickListener(getOptionsListener);
        // 畸变校正
        tbDistCorr.setOnClickListener(changeSwitchClickListener);
        // 制式
        rlVideoStandard.setOnClickListener(getOptionsListener);
        // WDR
        tbWdr.setOnClickListener(changeSwitchClickListener);
        // 录像时长
        rlVideoDuration.setOnClickListener(getOptionsListener);
        // 声音开关
        tbSound.setOnClickListener(changeSwitchClickListener);
        // 录像覆盖
        tbCycleOver.setOnClickListener(changeSwitchClickListener);
        // 联动录像
        tbLinkCapture.setOnClickListener(changeSwitchClickListener);
        // 副摄录制
        tbSubRecord.setOnClickListener(changeSwitchClickListener);
        // SD卡容量
        rlSDInfo.setOnClickListener(showDetailListener);
        // SD卡锁定状态
        rlSDLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by comparing the displayed, translated status with the
                // translations of "unlocked" and "locked". While tvSDLock is blank, as after an
                // SD_rm or SD_err notification, neither branch matches and the tap does nothing.
                if (TranslateUtil.translateToCN("unlocked", SettingActivity.this).equals(tvSDLock.getText().toString())) {
                    Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                    intent.putExtra("setting_param", "set_sd_psd");
                    intent.putExtra("setting_title", getString(R.string.sd_lock_title));
                    startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
                } else if (TranslateUtil.translateToCN("locked", SettingActivity.this).equals(tvSDLock.getText().toString())) {
                    Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                    intent.putExtra("setting_param", "input_sd_psd");
                    intent.putExtra("setting_title", getString(R.string.sd_unlock_title));
                    // The stored password goes to the unlock screen, and it is still empty if the
                    // reply to request 103 has not yet arrived.
                    intent.putExtra("setting_summary", mSDPassword);
                    startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
                }
            }
        });
        // SD卡重置
        rlSDReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Avoids inflating and showing a dialog on a window that is already closing.
                if (!isFinishing()) {
                    View view = LayoutInflater.from(SettingActivity.this)
                            .inflate(R.layout.dialog_ok_cancel_with_title, null);
                    ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.is_reset_sd);
                    ((TextView) view.findViewById(R.id.confirm_content)).setText(R.string.is_reset_sd_tip);
                    view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissCustomDialog();
                        }
                    });
                    view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shows a progress dialog with a 15000 ms limit and a failure text.
                            // The flag is set before the request is sent, so reply 102 already
                            // sees it when it arrives.
                            showCustomProgressDialog(getString(R.string.sd_resetting), 15000, false, getString(R.string.sd_reset_failed));
                            mForceUnlock = true;
                            // 强制将SD卡状态设为解锁
                            AmbaUtil.getInstance().sendRequestForStatus("unlocked", "true");
                            dismissCustomDialog();
                        }
                    });
                    showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
                }
            }
        });
        // SD卡异常提示
        tbAbnormalTip.setOnClickListener(changeSwitchClickListener);
        // SD卡一键格式化
        rlSDFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locked card first goes through the format_sd password screen, whose OK result
                // reopens showCleanSDAlertDialog from onActivityResult. Any other status text,
                // blank included, goes straight to the confirmation.
                if (TranslateUtil.translateToCN("locked", SettingActivity.this).equals(tvSDLock.getText().toString())) {
                    Intent intent = new Intent(SettingActivity.this, ParamsMultiInputActivity.class);
                    intent.putExtra("setting_param", "format_sd");
                    intent.putExtra("setting_title", getString(R.string.sd_unlock_title));
                    intent.putExtra("setting_summary", mSDPassword);
                    startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);
                } else {
                    showCleanSDAlertDialog();
                }
            }
        });
        // 疲劳驾驶提示音
        tbFatigueDrivingTip.setOnClickListener(changeSwitchClickListener);
        // 开前灯提示音
        tbTurnOnLightTip.setOnClickListener(changeSwitchClickListener);
        // 红灯提醒
        tbTrafficLightRemind.setOnClickListener(changeSwitchClickListener);
        // 起步提醒
        tbFrontStartRemind.setOnClickListener(changeSwitchClickListener);
        // 感应器
        rlSensor.setOnClickListener(getOptionsListener);
        // 停车监控开关
        tbParkMonitor.setOnClickListener(changeSwitchClickListener);
        // The threshold picker accepts 160 to 255. If the row text does not parse as an integer
        // (for example an empty string), parseInt throws and the picker starts at 160.
        rlParkMonitorThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View view1 = LayoutInflater.from(SettingActivity.this)
                        .inflate(R.layout.dialog_ok_cancel_with_number_picker, null);
                showCustomDialog(view1, R.style.CustomDialog, null, null, null, true);

                final NumberPicker numberPicker = (NumberPicker) view1.findViewById(R.id.number_picker);
                numberPicker.setMaxValue(255);
                numberPicker.setMinValue(160);
                try {
                    numberPicker.setValue(Integer.parseInt(tvParkMonitorThreshold.getText().toString()));
                } catch (Exception e) {
                    numberPicker.setValue(160);
                }

                view1.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });

                // The button sends the value and updates the row text at once without waiting for
                // the reply. The error branch only reverts ToggleButtons, so after a failed set
                // this text keeps the new number. The button does not dismiss the dialog itself.
                view1.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String content = String.valueOf(numberPicker.getValue());
                        AmbaUtil.getInstance().sendRequest(2, content, "park_monitor_threshold");
                        tvParkMonitorThreshold.setText(content);
                    }
                });
            }
        });
        // 限速标识识别
        tbSpeedLimitRecognition.setOnClickListener(changeSwitchClickListener);
        // 智能行驶辅助
        rlIntelligentDriving.setOnClickListener(getOptionsListener);
        // 超速报警设置
        rlOverspeedAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same picker dialog as the threshold row, but with a range of 0 to 255 and a
                // fallback of 0 when the current text does not parse.
                View view1 = LayoutInflater.from(SettingActivity.this)
                        .inflate(R.layout.dialog_ok_cancel_with_number_picker, null);
                showCustomDialog(view1, R.style.CustomDialog, null, null, null, true);

                final NumberPicker numberPicker = (NumberPicker) view1.findViewById(R.id.number_picker);
                numberPicker.setMaxValue(255);
                numberPicker.setMinValue(0);
                try {
                    numberPicker.setValue(Integer.parseInt(tvOverspeedAlarm.getText().toString()));
                } catch (Exception e) {
                    numberPicker.setValue(0);
                }

                view1.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });

                view1.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String content = String.valueOf(numberPicker.getValue());
                        AmbaUtil.getInstance().sendRequest(2, content, "overspeed_alarm");
                        tvOverspeedAlarm.setText(content);
                    }
                });
            }
        });
        // 动检监测
        tbMotionDetect.setOnClickListener(changeSwitchClickListener);
        // ADAS
        rlAdasMode.setOnClickListener(getOptionsListener);
        rlHorizontalLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The horizon picker accepts 45 to 75, and an unparsable row text starts it at 65
                // rather than at the minimum.
                View view1 = LayoutInflater.from(SettingActivity.this)
                        .inflate(R.layout.dialog_ok_cancel_with_number_picker, null);
                showCustomDialog(view1, R.style.CustomDialog, null, null, null, true);

                final NumberPicker numberPicker = (NumberPicker) view1.findViewById(R.id.number_picker);
                numberPicker.setMaxValue(75);
                numberPicker.setMinValue(45);
                try {
                    numberPicker.setValue(Integer.parseInt(tvHorizontalLine.getText().toString()));
                } catch (Exception e) {
                    numberPicker.setValue(65);
                }

                view1.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });

                view1.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String content = String.valueOf(numberPicker.getValue());
                        AmbaUtil.getInstance().sendRequest(2, content, "horizonline");
                        tvHorizontalLine.setText(content);
                        // 记录车道线校准时配置的比例值
                        PreferencesUtils.putInt(SettingActivity.this, "horizontal_line_ratio", numberPicker.getValue());
                    }
                });
            }
        });
        // 恢复出厂设置
        rlReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Factory reset goes through a confirmation dialog. Its success reply, case 12,
                // then requests a reboot, and the reboot reply closes this screen.
                showResetAlertDialog();
            }
        });
        // 重启摄像机
        rlReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRebootDialog();
            }
        });
        // 预留参数
        rlResv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reserved-parameter row becomes visible only when getParamValue finds a key
                // containing "resv" in the parameter reply.
                Intent intent = new Intent(SettingActivity.this, ResvActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * 获取所有参数
     */
    public void getAllParams() {
        // The dialog stays up until case 3, the error branch or a connection failure dismisses it.
        showCustomProgressDialog(getString(R.string.get_param_loading));
        AmbaUtil.getInstance().sendRequest(3, null, null);
    }

    private void getSDStatus() {
        // The reply arrives as case 101, which sets the lock text and enables or disables the lock
        // and reset rows.
        AmbaUtil.getInstance().sendRequest(101, null, null);
    }

    private void getSDPassword() {
        // The reply arrives as case 103, which stores sd_passwd in mSDPassword.
        AmbaUtil.getInstance().sendRequest(103, null, null);
    }

    /**
     * Passes every reply to myHandler as a Message, with the ID in what and the raw JSON text in
     * obj, so all view work runs on the main looper whatever thread calls this.
     */
    @Override
    public void receiverMessage(int msgID, String msg) {
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    /**
     * Static and holding only a WeakReference, so queued replies do not keep a destroyed activity
     * in memory. A message that arrives after the activity is collected is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SettingActivity> mActivity;

        MyHandler(SettingActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {

            SettingActivity theActivity = mActivity.get();
            String msg = message.obj.toString();
            if (theActivity != null) {
                // The connection-failure marker is checked before the text is parsed for an rval,
                // since it is not a normal JSON reply.
                if ("amba_connect_failed".equalsIgnoreCase(msg)) {
                    theActivity.dismissCustomDialog();
                    theActivity.showToastWarning(theActivity, theActivity.getString(R.string.camera_not_connected));
                    theActivity.finish();
                } else if (AnalysicResult.getRval(msg) != 0) {// 判断返回值是否出错
                    theActivity.dismissCustomDialog();
                    // The error code is first mapped to a list position and then to the reason
                    // text at that position.
                    int position = theActivity.mErrorInfo.getErrorPosition(AnalysicResult.getRval(msg));
                    theActivity.showToastFailure(theActivity, theActivity.mErrorInfo.getErrorReason(position));
                    // A refused format sends no format notification, so the heartbeat that
                    // cleanSD stopped is restarted here.
                    if (message.what == 4 && MyApplication.getInstance().getmFirmName().toUpperCase(Locale.US).endsWith("F1")) {
                        AmbaUtil.getInstance().startHeartBeat();
                    }

                    // For a refused switch change the button has already flipped on click, so
                    // flipping it back restores the state the camera still has. For example,
                    // turning WDR on and getting an error with type wdr_switch sets the button
                    // back to off. Text rows are left as they are.
                    View view = theActivity.getViewByParam(AnalysicResult.getType(msg));
                    if (view != null && view instanceof ToggleButton) {
                        ((ToggleButton) view).setChecked(!((ToggleButton) view).isChecked());
                    }

                } else {
                    switch (message.what) {
                        // 获取时间
                        case 1:
                            // Other date_time replies with ID 1 are ignored unless notification
                            // 112 or 114 asked for the time just before.
                            if (theActivity.mTimeToUpdate && "date_time".equalsIgnoreCase(AnalysicResult.getType(msg))) {
                                theActivity.dismissCustomDialog();
                                theActivity.mTimeToUpdate = false;
                                theActivity.tvDateTime.setText(AnalysicResult.getParam(msg));
                            }
                            break;
                        // 获取所有参数
                        case 3:
                            theActivity.dismissCustomDialog();
                            // The whole parameter list drives both the values and the visibility
                            // of the rows in setAllParams.
                            GetAllParamsJson json = JSON.parseObject(msg, GetAllParamsJson.class);
                            theActivity.setAllParams(json);
                            break;
                        // 获取选项
                        case 9:
                            theActivity.dismissCustomDialog();
                            // The option list reply opens the selection screen through setParams,
                            // which reports failure when the key has no view or the list is empty.
                            GetOptionsJson resultJson = JSON.parseObject(msg, GetOptionsJson.class);
                            theActivity.setParams(resultJson);
                            break;
                        // 设置参数
                        case 2: {
                            theActivity.dismissCustomDialog();
                            String type = AnalysicResult.getType(msg);

                            if ("sound_switch".equalsIgnoreCase(type)) {
                                // mLastSettingValue holds the last switch value sent, so this
                                // relies on no other switch being clicked between the sound_switch
                                // request and its reply.
                                Constant.VOICE_STATUS = theActivity.mLastSettingValue;
                            }
                            // A date_time set reply shows a toast only once per dialog
                            // confirmation; other keys always show one.
                            if ("date_time".equalsIgnoreCase(type)) {
                                if (theActivity.mIsSettingDateTime) {
                                    theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                                    theActivity.mIsSettingDateTime = false;
                                }
                            } else {
                                theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                            }
                        }

                        break;
                        // 格式化SD卡
                        case 4:
                            // On firmware whose name ends in F1 the format result arrives later as
                            // a format_success or format_error notification, so reply 4 is ignored
                            // here. Other firmware treat reply 4 as success and broadcast the
                            // sd_format action.
                            if (!MyApplication.getInstance().getmFirmName().toUpperCase(Locale.US).endsWith("F1")) {
                                theActivity.dismissCustomDialog();
                                theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.sd_clean_success));
                                Intent intent = new Intent();
                                intent.setAction("sd_format");
                                theActivity.sendBroadcast(intent);
                            }
                            break;
                        // 设备通知
                        case 7:
                            // The notification type picks the reaction: a shutdown closes the
                            // screen, a format result restarts the heartbeat and shows a toast,
                            // and a change in the SD card enables or disables the SD rows.
                            NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
                            if ("disconnect_shutdown".equalsIgnoreCase(notificationJson.getType())
                                    || "wifi_shutdown".equalsIgnoreCase(notificationJson.getType())) {
                                theActivity.dismissCustomDialog();
                                theActivity.showToastWarning(theActivity, theActivity.getString(R.string.camera_not_connected));
                                theActivity.finish();
                            } else if ("format_success".equalsIgnoreCase(notificationJson.getType())) {
                                theActivity.dismissCustomDialog();
                                AmbaUtil.getInstance().startHeartBeat();
                                theActivity
                                        .showToastSuccess(theActivity, theActivity.getString(R.string.sd_clean_success));
                            } else if ("format_error".equalsIgnoreCase(notificationJson.getType())) {
                                theActivity.dismissCustomDialog();
                                AmbaUtil.getInstance().startHeartBeat();
                                theActivity.showToastFailure(theActivity, theActivity.getString(R.string.sd_clean_error));
                            } else if ("SD_rm".equalsIgnoreCase(notificationJson.getType())
                                    || "SD_err".equalsIgnoreCase(notificationJson.getType())) {
                                // Disables and dims the format, lock and reset rows and blanks the
                                // lock text, which also makes the lock row's click fall through
                                // both of its branches.
                                theActivity.dismissCustomDialog();
                                theActivity.rlSDFormat.setEnabled(false);
                                theActivity.rlSDFormat.setAlpha(0.5f);
                                theActivity.rlSDLock.setEnabled(false);
                                theActivity.rlSDLock.setAlpha(0.5f);
                                theActivity.rlSDReset.setEnabled(false);
                                theActivity.rlSDReset.setAlpha(0.5f);
                                theActivity.tvSDLock.setText("");
                            } else if ("SD_insert".equalsIgnoreCase(notificationJson.getType())) {
                                // Insertion re-enables format and lock only; getSDStatus asks for
                                // the lock status, and its reply 101 decides whether reset is
                                // enabled.
                                theActivity.dismissCustomDialog();
                                theActivity.rlSDFormat.setEnabled(true);
                                theActivity.rlSDFormat.setAlpha(1.0f);
                                theActivity.rlSDLock.setEnabled(true);
                                theActivity.rlSDLock.setAlpha(1.0f);
                                theActivity.getSDStatus();
                            }

                            break;

                        // 设备信息
                        case 11:
                            theActivity.dismissCustomDialog();
                            // showDetailListener clears this flag before it sends request 11, so
                            // the reply opens the detail screen only when the request came from
                            // this row. When the flag is true the reply just closes the dialog.
                            if (!Constant.GET_DEVICE_INFO_ON_START) {
                                Intent deviceIntent = new Intent(theActivity, DeviceInfoActivity.class);
                                GetDeviceInfoJson DeviceResultJson = JSON.parseObject(msg, GetDeviceInfoJson.class);
                                deviceIntent.putExtra("camera_type", DeviceResultJson.getCamera_type());
                                deviceIntent.putExtra("firm_ver", DeviceResultJson.getFirm_ver());
                                deviceIntent.putExtra("firm_date", DeviceResultJson.getFirm_date());
                                deviceIntent.putExtra("param_version", DeviceResultJson.getParam_version());
                                deviceIntent.putExtra("serial_num", DeviceResultJson.getSerial_num());
                                deviceIntent.putExtra("verify_code", DeviceResultJson.getVerify_code());
                                theActivity.startActivity(deviceIntent);
                            }
                            break;

                        // SD卡信息
                        case 100:
                            theActivity.dismissCustomDialog();
                            // Same flag scheme as device info, using GET_SD_INFO_ON_START, which
                            // the SD info row clears before sending request 100.
                            if (!Constant.GET_SD_INFO_ON_START) {
                                Intent SDIntent = new Intent(theActivity, SDInfoActivity.class);
                                GetSDInfoJson SDResultJson = JSON.parseObject(msg, GetSDInfoJson.class);
                                SDIntent.putExtra("total_space", SDResultJson.getTotal_space());
                                SDIntent.putExtra("free_space", SDResultJson.getFree_space());
                                SDIntent.putExtra("residual_life", SDResultJson.getResidual_life());
                                SDIntent.putExtra("health_status", SDResultJson.getHealth_status());
                                theActivity.startActivity(SDIntent);
                            }
                            break;

                        // wifi修改
                        case 1555:
                            theActivity.dismissCustomDialog();
                            // Only the SSID from the reply is kept, in the shared
                            // Constant.WIFI_NAME.
                            ChangeWIFIJson wifiParam = JSON.parseObject(msg, ChangeWIFIJson.class);
                            Constant.WIFI_NAME = wifiParam.getSsid();
                            break;

                        // 恢复出厂设置
                        case 12:
                            theActivity.dismissCustomDialog();
                            theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.reset_success));
                            // After a successful factory reset the camera is told to reboot at
                            // once, and that reply, case 32, closes the screen.
                            AmbaUtil.getInstance().sendRequest(32, null, null);
                            break;

                        // 重启
                        case 32:
                            theActivity.dismissCustomDialog();
                            // The activity closes after the reboot reply, since the camera
                            // connection ends with the reboot.
                            theActivity.finish();
                            break;

                        // SD卡锁定状态
                        case 101:
                            theActivity.dismissCustomDialog();
                            // unlocked enables the lock row and disables reset; locked enables
                            // both and fetches the password; nonsupport disables both. Any other
                            // value only changes the text.
                            JSONObject obj = JSON.parseObject(msg);
                            String status = obj.getString("sd_status");
                            theActivity.tvSDLock.setText(TranslateUtil.translateToCN(status, theActivity));
                            if ("unlocked".equals(status)) {
                                theActivity.rlSDLock.setEnabled(true);
                                theActivity.rlSDLock.setAlpha(1.0f);
                                theActivity.rlSDReset.setEnabled(false);
                                theActivity.rlSDReset.setAlpha(0.5f);
                            } else if ("locked".equals(status)) {
                                theActivity.rlSDLock.setEnabled(true);
                                theActivity.rlSDLock.setAlpha(1.0f);
                                theActivity.rlSDReset.setEnabled(true);
                                theActivity.rlSDReset.setAlpha(1.0f);
                                theActivity.getSDPassword();
                            } else if ("nonsupport".equals(status)) {
                                theActivity.rlSDLock.setEnabled(false);
                                theActivity.rlSDLock.setAlpha(0.5f);
                                theActivity.rlSDReset.setEnabled(false);
                                theActivity.rlSDReset.setAlpha(0.5f);
                            }
                            break;
                        // SD卡密码
                        case 103:
                            theActivity.dismissCustomDialog();
                            JSONObject passwordJson = JSON.parseObject(msg);
                            theActivity.mSDPassword = passwordJson.getString("sd_passwd");
                            break;
                        // SD卡重置
                        case 102:
                            theActivity.dismissCustomDialog();
                            // String.compareTo compares the version strings character by
                            // character. For example, with PROTOCOL_VERSION "v1.2.0" the two
                            // strings first differ at '0' versus '2', so the result is negative
                            // and the first branch runs; an equal "v1.0.0" gives 0 and takes the
                            // second branch.
                            if ("v1.0.0".compareTo(Constant.PROTOCOL_VERSION) < 0) {
                                if (theActivity.mForceUnlock) {
                                    AmbaUtil.getInstance().sendRequest(32, null, null);
                                    theActivity.dismissCustomDialog();
                                }
                            } else if (theActivity.mForceUnlock) {
                                theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.sd_reset_success));
                                theActivity.tvSDLock.setText(
                                        TranslateUtil.translateToCN("unlocked", theActivity));
                                theActivity.rlSDReset.setEnabled(false);
                                theActivity.rlSDReset.setAlpha(0.5f);
                            }
                            break;

                        // 时间变化后重新获取设备时间
                        case 112:
                        // Both notifications fall into one block that raises mTimeToUpdate and
                        // then requests date_time, whose reply is accepted by case 1.
                        case 114: {
                            theActivity.dismissCustomDialog();
                            theActivity.mTimeToUpdate = true;
                            AmbaUtil.getInstance().sendRequest(AmbaUtil.getInstance().getTokenNumber(), 1, null, "date_time");
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each setTextSummary and setSwitchChecked call shows its row when the key is present and
     * hides it when the key is missing. Rows controlled by cmd_capability are only ever made
     * visible here, never hidden.
     */
    private void setAllParams(GetAllParamsJson json) {
        JSONArray params = json.getParam();
        if (params != null) {
            setTextSummary(tvDateTime, params, "date_time");
            setTextSummary(tvLanguage, params, "language");
            setTextSummary(tvPowerOffDelay, params, "poweroff_delay");
            setTextSummary(tvAutoPowerOff, params, "lcd_autopoweroff");
            setSwitchChecked(tbAutoRotate, params, "lcd_auto_rotate");
            setTextSummary(tvCarPlateNum, params, "car_plate_num");
            setTextSummary(tvTrainInfo, params, "train_info");
            setSwitchChecked(tbPressVoice, params, "btn_press_tip");
            setSwitchChecked(tbSpeakerVoice, params, "speaker_switch");

            setTextSummary(tvWifiAutoShutdown, params, "wifi_auto_shutdown");
            setSwitchChecked(tbMobileData, params, "mobile_data");
            setSwitchChecked(tbGPS, params, "gps");

            setTextSummary(tvVideoResolution, params, "video_resolution");
            setTextSummary(tvVideoRatio, params, "video_aspectratio");
            setTextSummary(tvVideoEncodeMode, params, "video_encodemode");
            setTextSummary(tvVideoEncodeMode2, params, "encode_mode");
            setTextSummary(tvVideoQuality, params, "video_quality");
            setSwitchChecked(tbDistCorr, params, "dist_corr");
            setTextSummary(tvVideoStandard, params, "video_standard");
            setSwitchChecked(tbWdr, params, "wdr_switch");
            setTextSummary(tvVideoDuration, params, "video_log_duration");
            setSwitchChecked(tbSound, params, "sound_switch");
            setSwitchChecked(tbCycleOver, params, "rec_cyclecover");
            setSwitchChecked(tbAbnormalTip, params, "sd_abnormal_tip");
            setSwitchChecked(tbLinkCapture, params, "linkage_rec");
            setSwitchChecked(tbSubRecord, params, "b_sub_rec");
            setSwitchChecked(tbFatigueDrivingTip, params, "fatigue_driving_tip");
            setSwitchChecked(tbTurnOnLightTip, params, "turn_on_light_tip");
            setTextSummary(tvIntelligentDriving, params, "intelligent_detec");
            setTextSummary(tvSensor, params, "g_sensor_sensitity");
            setSwitchChecked(tbMotionDetect, params, "motion_detect");

            setTextSummary(tvOverspeedAlarm, params, "overspeed_alarm");


            setSwitchChecked(tbTrafficLightRemind, params, "traffic_light_remind");
            setSwitchChecked(tbFrontStartRemind, params, "front_start_remind");
            setSwitchChecked(tbSpeedLimitRecognition, params, "speed_limit_recognition");
            setSwitchChecked(tbParkMonitor, params, "park_monitor");
            setTextSummary(tvParkMonitorThreshold, params, "park_monitor_threshold");
            setTextSummary(tvAdasMode, params, "adas_mode");
            setTextSummary(tvHorizontalLine, params, "horizonline");

            // setTextSummary for tvHorizontalLine just above decides this visibility, so a missing
            // horizonline key stores false. This method never stores true.
            if (rlHorizontalLine.getVisibility() != View.VISIBLE) {
                PreferencesUtils.putBoolean(this, "horizontal_line_support", false);
            }

            // 时区设置参数获取
            setTextSummary(tvTimezone, params, "time_zone");
            // The row visibility follows the reply, but the text is blanked straight after, so the
            // summary stays empty.
            tvTimezone.setText("");
            setTextSummary(tvSummerTime, params, "daylight_DST");
            tvSummerTime.setText("");

            // getParamValue returns an empty string for a missing key, so a reply without
            // sd_card_status takes the else branch and asks for the lock status.
            if (getParamValue(params, "sd_card_status").equalsIgnoreCase("no card")) {
                rlSDFormat.setEnabled(false);
                rlSDFormat.setAlpha(0.5f);
                rlSDLock.setEnabled(false);
                rlSDLock.setAlpha(0.5f);
                rlSDReset.setEnabled(false);
                rlSDReset.setAlpha(0.5f);
            } else {
                getSDStatus();
            }

            // 预留参数
            Constant.resv1 = getParamValue(params, "resv");
            Constant.resv2 = getParamValue(params, "resv1");
            Constant.resv3 = getParamValue(params, "resv2");
            Constant.resv4 = getParamValue(params, "resv3");
            Constant.resv5 = getParamValue(params, "resv4");
            Constant.resv6 = getParamValue(params, "resv5");
            Constant.resv7 = getParamValue(params, "resv6");
            Constant.resv8 = getParamValue(params, "resv7");
            Constant.resv9 = getParamValue(params, "resv8");
            Constant.resv10 = getParamValue(params, "resv9");
            Constant.resv11 = getParamValue(params, "resv10");
            Constant.resv12 = getParamValue(params, "resv11");
            Constant.resv13 = getParamValue(params, "resv12");
            Constant.resv14 = getParamValue(params, "resv13");
            Constant.resv15 = getParamValue(params, "resv14");
            Constant.resv16 = getParamValue(params, "resv15");

            // 根据设备支持的命令显示对应的设置项
            String cmdCapability = getParamValue(params, "cmd_capability");
            if (!StringUtil.isEmpty(cmdCapability)) {
                JSONArray arr = JSON.parseArray(cmdCapability);
                for (int i = 0; i < arr.size(); i++) {
                    // Each element i of cmd_capability must hold its code under the key "cmd" + i.
                    // For example, [{"cmd0":4},{"cmd1":101}] shows the SD format row, then the SD
                    // lock and SD reset rows. getInteger returns an Integer, and comparing it with
                    // an int unboxes it, so an element without its own "cmd"+i key throws a
                    // NullPointerException. Rows whose code is not listed keep whatever visibility
                    // they had before this call.
                    if (arr.getJSONObject(i).getInteger("cmd" + i) == 4) {
                        rlSDFormat.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 100) {
                        rlSDInfo.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 101) {
                        rlSDLock.setVisibility(View.VISIBLE);
                        rlSDReset.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 1552) {
                        rlWifiStaConfig.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 1554) {
                        rlWifiConfig.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 12) {
                        rlReset.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 32) {
                        rlReboot.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 11) {
                        rlDeviceInfo.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 2049) {
                        rlPlatformConfig.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 2056) {
                        rlPlatformCustom.setVisibility(View.VISIBLE);
                    } else if (arr.getJSONObject(i).getInteger("cmd" + i) == 1569) {
                        rlApnConfig.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                rlSDInfo.setVisibility(View.VISIBLE);
                rlSDFormat.setVisibility(View.VISIBLE);
                rlSDLock.setVisibility(View.VISIBLE);
                rlSDReset.setVisibility(View.VISIBLE);
                rlWifiConfig.setVisibility(View.VISIBLE);
                rlReset.setVisibility(View.VISIBLE);
                rlReboot.setVisibility(View.VISIBLE);
                rlDeviceInfo.setVisibility(View.VISIBLE);

                // 协议版本不低于v1.2.0时显示STA配置和平台配置
                if (Constant.PROTOCOL_VERSION.compareTo("v1.2.0") >= 0) {
                    rlWifiStaConfig.setVisibility(View.VISIBLE);
                    rlPlatformConfig.setVisibility(View.VISIBLE);
                }
            }
        }
        // Removing before posting keeps a single once-per-second loop even when setAllParams runs
        // again, as it does after a video_standard change.
        timeHandler.removeCallbacks(updateTime);
        timeHandler.post(updateTime);
    }

    /**
     * The first element that holds the key wins, and its value is translated before display. For
     * example, params [{"language":x}] shows the translation of x and makes the language row
     * visible; without that key the row is set to GONE.
     */
    private void setTextSummary(TextView tvParam, JSONArray params, String key) {
        for (int i = 0; i < params.size(); i++) {
            if (params.getJSONObject(i).containsKey(key)) {
                tvParam.setText(TranslateUtil.translateToCN(params.getJSONObject(i).getString(key), this));
                ((RelativeLayout) tvParam.getParent()).setVisibility(View.VISIBLE);
                return;
            }
        }
        ((RelativeLayout) tvParam.getParent()).setVisibility(View.GONE);
    }

    /**
     * Only the exact, case-sensitive string "off" unchecks the button; any other value, such as
     * "on" or "OFF", checks it. A missing key hides the row.
     */
    public void setSwitchChecked(ToggleButton tbParam, JSONArray params, String key) {
        for (int i = 0; i < params.size(); i++) {
            if (params.getJSONObject(i).containsKey(key)) {
                if (params.getJSONObject(i).getString(key).equals("off")) {
                    tbParam.setChecked(false);
                } else {
                    tbParam.setChecked(true);
                }
                ((RelativeLayout) tbParam.getParent()).setVisibility(View.VISIBLE);
                return;
            }
        }
        ((RelativeLayout) tbParam.getParent()).setVisibility(View.GONE);
    }

    /**
     * Returns the first matching value, or an empty string when no element has the key. Any key
     * containing "resv" also makes the reserved-parameter row visible when found.
     */
    private String getParamValue(JSONArray params, String key) {
        String value = "";
        for (int i = 0; i < params.size(); i++) {
            if (params.getJSONObject(i).containsKey(key)) {
                if (key.contains("resv")) {
                    rlResv.setVisibility(View.VISIBLE);
                }
                value = params.getJSONObject(i).getString(key);
                break;
            }
        }
        return value;
    }

    /**
     * Drops a click that arrives within fastClickDiff ms of the last accepted one. Otherwise it
     * maps the row to its key and asks for the option list; the reply, case 9, opens
     * ParamsListActivity.
     */
    View.OnClickListener getOptionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - lastClickTime < fastClickDiff) {
                HikLog.infoLog(TAG, "fast click");
                return;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
            String param = null;
            switch (v.getId()) {
                case R.id.rl_language:
                    param = "language";
                    break;
                case R.id.rl_power_off_dalay:
                    param = "poweroff_delay";
                    break;
                case R.id.rl_auto_power_off:
                    param = "lcd_autopoweroff";
                    break;
                case R.id.rl_wifi_auto_shutdown:
                    param = "wifi_auto_shutdown";
                    break;
                case R.id.rl_video_resolution:
                    param = "video_resolution";
                    break;
                case R.id.rl_video_ratio:
                    param = "video_aspectratio";
                    break;
                case R.id.rl_video_encode_mode:
                    param = "video_encodemode";
                    break;
                case R.id.rl_video_encode_mode_2:
                    param = "encode_mode";
                    break;
                case R.id.rl_video_quality:
                    param = "video_quality";
                    break;
                case R.id.rl_video_standard:
                    param = "video_standard";
                    break;
                case R.id.rl_video_duration:
                    param = "video_log_duration";
                    break;
                case R.id.rl_sensor:
                    param = "g_sensor_sensitity";
                    break;
                case R.id.rl_intelligent_driving:
                    param = "intelligent_detec";
                    break;
                case R.id.rl_adas_mode:
                    param = "adas_mode";
                    break;
                default:
                    break;
            }
            // Request 9 is sent with the key; an unlisted view ID leaves the key null and it is
            // sent that way.
            AmbaUtil.getInstance().sendRequest(9, param, null);
        }
    };

    /**
     * Reads the toggle's already flipped state and sends "on" or "off" under the key of the tapped
     * button. It also records the value for the sound_switch reply and logs a MobclickAgent event
     * whose ID comes from getUmengEventIdByParam, which has an entry for every key in this switch.
     */
    View.OnClickListener changeSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String key = null;
            String param = null;
            switch (v.getId()) {
                case R.id.tb_auto_rotate:
                    key = "lcd_auto_rotate";
                    if (tbAutoRotate.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_press_voice:
                    key = "btn_press_tip";
                    if (tbPressVoice.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_speaker_voice:
                    key = "speaker_switch";
                    if (tbSpeakerVoice.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_mobile_data:
                    key = "mobile_data";
                    if (tbMobileData.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_gps:
                    key = "gps";
                    if (tbGPS.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_dist_corr:
                    key = "dist_corr";
                    if (tbDistCorr.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_wdr:
                    key = "wdr_switch";
                    if (tbWdr.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_sound:
                    key = "sound_switch";
                    if (tbSound.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_cycle_over:
                    key = "rec_cyclecover";
                    if (tbCycleOver.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_link_capture:
                    key = "linkage_rec";
                    if (tbLinkCapture.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_sub_record:
                    key = "b_sub_rec";
                    if (tbSubRecord.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_abnormal_tip:
                    key = "sd_abnormal_tip";
                    if (tbAbnormalTip.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_fatigue_driving_tip:
                    key = "fatigue_driving_tip";
                    if (tbFatigueDrivingTip.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_turn_on_light_tip:
                    key = "turn_on_light_tip";
                    if (tbTurnOnLightTip.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_traffic_light_remind:
                    key = "traffic_light_remind";
                    if (tbTrafficLightRemind.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_front_start_remind:
                    key = "front_start_remind";
                    if (tbFrontStartRemind.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_park_monitor:
                    key = "park_monitor";
                    if (tbParkMonitor.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_speed_limit_recognition:
                    key = "speed_limit_recognition";
                    if (tbSpeedLimitRecognition.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                case R.id.tb_motion_detect:
                    key = "motion_detect";
                    if (tbMotionDetect.isChecked()) {
                        param = "on";
                    } else {
                        param = "off";
                    }
                    break;
                default:
                    break;
            }
            // An unknown view ID leaves the key empty, and then nothing is sent or logged.
            if (!TextUtils.isEmpty(key)) {
                showCustomProgressDialog(getString(R.string.set_param_loading));
                AmbaUtil.getInstance().sendRequest(2, param, key);

                mLastSettingValue = param;

                // 添加友盟事件统计
                HashMap<String, String> map = new HashMap<>();
                map.put(key, param);
                MobclickAgent.onEvent(SettingActivity.this, getUmengEventIdByParam(key), map);
            }
        }
    };

    /**
     * The device info request shows no progress dialog, while the SD info request shows one. Both
     * clear their ON_START flag, so the reply opens the matching detail screen.
     */
    View.OnClickListener showDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HikLog.debugLog(TAG, String.valueOf(v.getId()));
            switch (v.getId()) {
                // 设备信息
                case R.id.rl_device_info:
                    MobclickAgent.onEvent(SettingActivity.this, "S_device_information");
                    Constant.GET_DEVICE_INFO_ON_START = false;
                    AmbaUtil.getInstance().sendRequest(11, null, null);
                    break;
                // SD卡信息
                case R.id.rl_sd_info:
                    MobclickAgent.onEvent(SettingActivity.this, "S_SD_information");
                    showCustomProgressDialog(getString(R.string.sd_info_loading));
                    Constant.GET_SD_INFO_ON_START = false;
                    AmbaUtil.getInstance().sendRequest(100, null, null);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the summary returned by a child screen into the row's view and logs it. Keys without
     * a view in getViewByParam, such as date_time or horizonline, change nothing.
     */
    private void setReturnSettingSummary(String summary, String param) {
        View view = getViewByParam(param);
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(summary);

            // 添加友盟事件统计
            HashMap<String, String> map = new HashMap<>();
            map.put(param, summary);
            MobclickAgent.onEvent(SettingActivity.this, getUmengEventIdByParam(param), map);
        }
    }

    /**
     * Maps a protocol key to its row's view. The error branch uses it to revert switches,
     * setParams to find the current text, and setReturnSettingSummary to write results.
     * ToggleButton extends TextView, so switch keys also pass the instanceof TextView checks made
     * by callers. A null, empty or unmapped key gives null.
     */
    private View getViewByParam(String param) {
        View view = null;
        if (!StringUtil.isEmpty(param)) {
            switch (param) {
                case "language":
                    view = tvLanguage;
                    break;
                case "lcd_auto_rotate":
                    view = tbAutoRotate;
                    break;
                case "poweroff_delay":
                    view = tvPowerOffDelay;
                    break;
                case "lcd_autopoweroff":
                    view = tvAutoPowerOff;
                    break;
                case "car_plate_num":
                    view = tvCarPlateNum;
                    break;
                case "train_info":
                    view = tvTrainInfo;
                    break;
                case "btn_press_tip":
                    view = tbPressVoice;
                    break;
                case "speaker_switch":
                    view = tbSpeakerVoice;
                    break;
                case "wifi_auto_shutdown":
                    view = tvWifiAutoShutdown;
                    break;
                case "mobile_data":
                    view = tbMobileData;
                    break;
                case "gps":
                    view = tbGPS;
                    break;
                case "video_resolution":
                    view = tvVideoResolution;
                    break;
                case "video_aspectratio":
                    view = tvVideoRatio;
                    break;
                case "video_encodemode":
                    view = tvVideoEncodeMode;
                    break;
                case "encode_mode":
                    view = tvVideoEncodeMode2;
                    break;
                case "video_quality":
                    view = tvVideoQuality;
                    break;
                case "dist_corr":
                    view = tbDistCorr;
                    break;
                case "video_standard":
                    view = tvVideoStandard;
                    break;
                case "wdr_switch":
                    view = tbWdr;
                    break;
                case "video_log_duration":
                    view = tvVideoDuration;
                    break;
                case "sound_switch":
                    view = tbSound;
                    break;
                case "rec_cyclecover":
                    view = tbCycleOver;
                    break;
                case "linkage_rec":
                    view = tbLinkCapture;
                    break;
                case "b_sub_rec":
                    view = tbSubRecord;
                    break;
                case "sd_abnormal_tip":
                    view = tbAbnormalTip;
                    break;
                case "fatigue_driving_tip":
                    view = tbFatigueDrivingTip;
                    break;
                case "turn_on_light_tip":
                    view = tbTurnOnLightTip;
                    break;
                case "traffic_light_remind":
                    view = tbTrafficLightRemind;
                    break;
                case "front_start_remind":
                    view = tbFrontStartRemind;
                    break;
                case "g_sensor_sensitity":
                    view = tvSensor;
                    break;
                case "park_monitor":
                    view = tbParkMonitor;
                    break;
                case "park_monitor_threshold":
                    view = tvParkMonitorThreshold;
                    break;
                case "speed_limit_recognition":
                    view = tbSpeedLimitRecognition;
                    break;
                case "overspeed_alarm":
                    view = tvOverspeedAlarm;
                    break;
                case "motion_detect":
                    view = tbMotionDetect;
                    break;
                case "intelligent_detec":
                    view = tvIntelligentDriving;
                    break;
                case "adas_mode":
                    view = tvAdasMode;
                    break;
                default:
                    break;
            }
        }
        return view;
    }

    /**
     * Gives the analytics event ID for a key, or an empty string when the key is unmapped, as
     * adas_mode is. video_encodemode and encode_mode share the same ID.
     */
    private String getUmengEventIdByParam(String param) {
        String eventId = "";
        if (!StringUtil.isEmpty(param)) {
            switch (param) {
                case "language":
                    eventId = "S_language";
                    break;
                case "lcd_auto_rotate":
                    eventId = "S_auto_flip";
                    break;
                case "poweroff_delay":
                    eventId = "S_power_delay";
                    break;
                case "lcd_autopoweroff":
                    eventId = "S_LCD_shutdown";
                    break;
                case "car_plate_num":
                    eventId = "S_plate_num";
                    break;
                case "train_info":
                    eventId = "S_train";
                    break;
                case "btn_press_tip":
                    eventId = "S_btn_tip";
                    break;
                case "speaker_switch":
                    eventId = "S_speak";
                    break;
                case "wifi_auto_shutdown":
                    eventId = "S_wifi_auto_shutdown";
                    break;
                case "mobile_data":
                    eventId = "S_mobile_data";
                    break;
                case "gps":
                    eventId = "S_GPS";
                    break;
                case "video_resolution":
                    eventId = "S_resolution";
                    break;
                case "video_aspectratio":
                    eventId = "S_aspect";
                    break;
                case "video_encodemode":
                    eventId = "S_encode";
                    break;
                case "encode_mode":
                    eventId = "S_encode";
                    break;
                case "video_quality":
                    eventId = "S_quality";
                    break;
                case "dist_corr":
                    eventId = "S_correction";
                    break;
                case "video_standard":
                    eventId = "S_standard";
                    break;
                case "wdr_switch":
                    eventId = "S_WDR";
                    break;
                case "video_log_duration":
                    eventId = "S_duration";
                    break;
                case "sound_switch":
                    eventId = "D_voice";
                    break;
                case "rec_cyclecover":
                    eventId = "S_override";
                    break;
                case "linkage_rec":
                    eventId = "S_linkred";
                    break;
                case "b_sub_rec":
                    eventId = "S_sub_record";
                    break;
                case "sd_abnormal_tip":
                    eventId = "S_sd_exception_notify";
                    break;
                case "fatigue_driving_tip":
                    eventId = "S_driver_fatigue";
                    break;
                case "turn_on_light_tip":
                    eventId = "S_light";
                    break;
                case "traffic_light_remind":
                    eventId = "S_red_light";
                    break;
                case "front_start_remind":
                    eventId = "S_startup";
                    break;
                case "g_sensor_sensitity":
                    eventId = "S_G_sensor";
                    break;
                case "park_monitor":
                    eventId = "S_park_monitor";
                    break;
                case "park_monitor_threshold":
                    eventId = "S_park_monitor_threshold";
                    break;
                case "speed_limit_recognition":
                    eventId = "S_limit_sign";
                    break;
                case "overspeed_alarm":
                    eventId = "S_overspeed";
                    break;
                case "motion_detect":
                    eventId = "S_motion_detection";
                    break;
                case "intelligent_detec":
                    eventId = "S_auxiliary_driving";
                    break;
                default:
                    break;
            }
        }
        return eventId;
    }

    /**
     * The reply's param key finds the row, whose current text becomes the preselected summary.
     * Options go out twice at the same indexes, raw as setting_options_request and translated as
     * setting_options, so the list screen can show one and return the other. The selection returns
     * under REQUEST_CODE_SET_SINGLE_PARAM.
     */
    public void setParams(GetOptionsJson resultJson) {
        View view = getViewByParam(resultJson.getParam());
        if (view != null && view instanceof TextView) {
            String chosenStr = ((TextView) view).getText().toString();
            mOptionList.clear();
            mOptionListCN.clear();
            if (resultJson.getOptions() == null || resultJson.getOptions().size() == 0) {
                showToastFailure(SettingActivity.this, getString(R.string.get_data_failed));
            } else {
                for (int i = 0; i < resultJson.getOptions().size(); i++) {
                    mOptionList.add(resultJson.getOptions().getString(i));
                    mOptionListCN.add(TranslateUtil.translateToCN(resultJson.getOptions().getString(i), this));
                }
                CharSequence[] optionsRequest = mOptionList.toArray(new CharSequence[mOptionList.size()]);
                CharSequence[] options = mOptionListCN.toArray(new CharSequence[mOptionListCN.size()]);

                Bundle bundle = new Bundle();
                bundle.putCharSequenceArray("setting_options", options);
                bundle.putCharSequenceArray("setting_options_request", optionsRequest);
                bundle.putString("setting_title", TranslateUtil.translateToCN(resultJson.getParam(), this));
                bundle.putString("setting_summary", TranslateUtil.translateToCN(chosenStr, this));
                bundle.putString("setting_param", resultJson.getParam());
                Intent intent = new Intent(this, ParamsListActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_SET_SINGLE_PARAM);
            }
        } else {
            showToastFailure(SettingActivity.this, getString(R.string.get_data_failed));
        }

    }

    /**
     * The confirm button calls cleanSD without dismissing the confirmation itself; the cancel
     * button closes the dialog.
     */
    private void showCleanSDAlertDialog() {
        if (!isFinishing()) {
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
            ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.is_clean_sd);
            ((TextView) v.findViewById(R.id.confirm_content)).setText(R.string.is_clean_sd_tip);
            v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCustomDialog();
                }
            });
            v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanSD();
                }
            });
            showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
        }
    }

    /**
     * For F1 firmware the heartbeat is stopped before formatting; the format notifications in case
     * 7, or an error reply to the request, restart it.
     */
    private void cleanSD() {
        MobclickAgent.onEvent(this, "S_format_SD");

        // Paired with startHeartBeat in the format_success and format_error notification branches
        // and, for a refused format, in the error reply branch.
        // Other firmware keeps its heartbeat running and gets the result as reply 4.
        if (MyApplication.getInstance().getmFirmName().toUpperCase(Locale.US).endsWith("F1")) {
            AmbaUtil.getInstance().stopHeartBeat();
        }

        // The progress dialog has a 30000 ms limit. The request carries the drive argument "D:" as
        // given.
        showCustomProgressDialog(getString(R.string.sd_formatting), 30000);
        AmbaUtil.getInstance().sendRequest(4, "D:", null);
    }

    private void showResetAlertDialog() {
        if (!isFinishing()) {
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
            ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
            ((TextView) v.findViewById(R.id.confirm_content)).setText(R.string.reset_tip);
            v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCustomDialog();
                }
            });
            v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reset();
                    dismissCustomDialog();
                }
            });
            showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
        }
    }

    /**
     * No progress dialog is shown; the reply is handled in case 12, which goes on to request the
     * reboot.
     */
    private void reset() {
        MobclickAgent.onEvent(this, "S_reset");
        AmbaUtil.getInstance().sendRequest(12, null, null);
    }

    private void showRebootDialog() {
        if (!isFinishing()) {
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
            ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
            ((TextView) v.findViewById(R.id.confirm_content)).setText(R.string.is_restart_now);
            v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCustomDialog();
                }
            });
            v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reply, case 32, closes this screen.
                    AmbaUtil.getInstance().sendRequest(32, null, null);
                    dismissCustomDialog();
                }
            });
            showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
        }
    }

    /**
     * Builds a date and time picker limited from 2008-01-01 to 2037-12-31. While sync is checked
     * the pickers are disabled and a one-second timer advances the shown seconds through
     * timeHandler. Confirming sends the time as "yyyy-MM-dd HH:mm:ss" under date_time.
     */
    private void showTimeChangeDialog() {
        if (!isFinishing()) {
            View timeView = LayoutInflater.from(this).inflate(R.layout.dialog_date_time_picker, null);
            datePicker = (DatePicker) timeView.findViewById(R.id.date);
            Calendar calendar = Calendar.getInstance();
            // Calendar.set with year, month and day keeps the current time of day, so both limits
            // fall at today's clock time on those days.
            calendar.set(2037, Calendar.DECEMBER, 31);
            datePicker.setMaxDate(calendar.getTimeInMillis());
            calendar.set(2008, Calendar.JANUARY, 1);
            datePicker.setMinDate(calendar.getTimeInMillis());

            hourPicker = (NumberPicker) timeView.findViewById(R.id.hour);
            minutePicker = (NumberPicker) timeView.findViewById(R.id.minute);
            secondPicker = (NumberPicker) timeView.findViewById(R.id.second);

            // The enabled state comes from the stored sync choice, so a dialog reopened after
            // unchecking sync starts editable.
            hourPicker.setEnabled(!mSyncTime);
            minutePicker.setEnabled(!mSyncTime);
            secondPicker.setEnabled(!mSyncTime);
            datePicker.setEnabled(!mSyncTime);

            cbSyncSystemTime = (CheckBox) timeView.findViewById(R.id.syn_system_time);
            cbSyncSystemTime.setChecked(mSyncTime);

            // Checking sync reloads every picker from the current clock. Unchecking leaves the
            // values for manual editing, and the timer task then stops sending ticks because it
            // tests the checkbox.
            cbSyncSystemTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSyncTime = isChecked;

                    hourPicker.setEnabled(!mSyncTime);
                    minutePicker.setEnabled(!mSyncTime);
                    secondPicker.setEnabled(!mSyncTime);
                    datePicker.setEnabled(!mSyncTime);

                    if (isChecked) {
                        Calendar c = Calendar.getInstance();
                        mHourNow = c.get(Calendar.HOUR_OF_DAY);
                        mMinuteNow = c.get(Calendar.MINUTE);
                        // Locked on the activity, the same lock the timer task holds while it
                        // advances mSecondNow.
                        synchronized (SettingActivity.this) {
                            mSecondNow = c.get(Calendar.SECOND);
                        }
                        hourPicker.setValue(mHourNow);
                        minutePicker.setValue(mMinuteNow);
                        secondPicker.setValue(mSecondNow);
                        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
                    }
                }
            });

            datePicker.setCalendarViewShown(false);

            // The maximums are set before setValue so that hours up to 23 and minutes or seconds
            // up to 59 are accepted; the minimums stay at the default 0.
            hourPicker.setMaxValue(23);
            minutePicker.setMaxValue(59);
            secondPicker.setMaxValue(59);

            Calendar c = Calendar.getInstance();
            mHourNow = c.get(Calendar.HOUR_OF_DAY);
            mMinuteNow = c.get(Calendar.MINUTE);
            mSecondNow = c.get(Calendar.SECOND);
            hourPicker.setValue(mHourNow);
            minutePicker.setValue(mMinuteNow);
            secondPicker.setValue(mSecondNow);

            // Any timer left from an earlier dialog is cancelled first, so only one task ever
            // sends ticks.
            canerTimerTask();
            mTimer = new Timer();
            mTask = new TimerTask() {
                @Override
                public void run() {
                    // Read on the timer thread once per second, and only a checked box produces a
                    // tick.
                    if (cbSyncSystemTime.isChecked()) {
                        Message m = new Message();
                        synchronized (SettingActivity.this) {
                            mSecondNow += 1;
                            if (mSecondNow == 60) {
                                mSecondNow = 0;
                            }
                            m.arg1 = mSecondNow;
                        }
                        timeHandler.sendMessage(m);
                    }
                }
            };
            // No initial delay, then one run per second. Opened at 10:20:30, the first tick runs
            // at once and shows second 31.
            mTimer.schedule(mTask, 0, 1000);
            // Kept in a final local so both buttons can dismiss it; setCancelable(false) below
            // leaves those buttons as the only way to close it.
            final CustomDialog datetimeDialog = new CustomDialog(this, R.style.CustomDialog);

            timeView.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String timeNow;
                    DecimalFormat decimalFormat = new DecimalFormat("00");
                    // With sync on, the date comes from the system clock at the moment of the
                    // press, while the time of day always comes from the pickers.
                    if (mSyncTime) {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        timeNow = formatter.format(new Date(System.currentTimeMillis()));
                        HikLog.debugLog(TAG, timeNow);
                    } else {
                        // DatePicker months start at 0, hence the +1. DecimalFormat("00") pads
                        // single digits, so month index 0 becomes "01" and hour 7 becomes "07".
                        timeNow = datePicker.getYear() + "-" + decimalFormat.format(datePicker.getMonth() + 1) + "-"
                                + decimalFormat.format(datePicker.getDayOfMonth());
                    }
                    timeNow += " " + decimalFormat.format(hourPicker.getValue()) + ":"
                            + decimalFormat.format(minutePicker.getValue()) + ":"
                            + decimalFormat.format(secondPicker.getValue());
                    HikLog.debugLog(TAG, "time:" + timeNow + "month:" + datePicker.getMonth());

                    MobclickAgent.onEvent(SettingActivity.this, "S_time");

                    // The flag is set so the success reply shows its toast. The timer stops, the
                    // label shows the sent time at once, and updateTime restarts after one second
                    // so the label ticks on from that value.
                    AmbaUtil.getInstance().sendRequest(2, timeNow, "date_time");
                    mIsSettingDateTime = true;
                    canerTimerTask();
                    tvDateTime.setText(timeNow);
                    timeHandler.removeCallbacks(updateTime);
                    timeHandler.postDelayed(updateTime, 1000);
                    datetimeDialog.dismiss();
                }
            });
            timeView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canerTimerTask();
                    datetimeDialog.dismiss();
                }
            });
            datetimeDialog.setCancelable(false);
            datetimeDialog.setCanceledOnTouchOutside(false);
            datetimeDialog.setContentView(timeView);
            datetimeDialog.show();
        }
    }

    /**
     * Can be called when nothing is running, since the null checks skip it. Nulling the fields
     * lets the next dialog create a fresh timer.
     */
    private void canerTimerTask() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Receives one message per second from the dialog timer while sync is checked. arg1 holds the
     * second as advanced and wrapped from 59 to 0 on the timer thread for that tick, so no tick is
     * skipped however late the message runs. A second of 0 carries
     * one minute, and a minute of 60 carries one hour. For example, 23:59:59 goes to second 0,
     * minute 60 becomes 0, hour 24 becomes 0, and the date picker is reset to the current date.
     */
    Handler timeHandler = new Handler(Looper.getMainLooper()) {
        // Only the timer task's messages arrive here; runnables posted to this handler, such as
        // updateTime, run directly and never reach handleMessage.
        @Override
        public void handleMessage(Message msg) {

            // Ticks still queued after finish() are ignored, so pickers on a closing screen are
            // not updated.
            if (!isFinishing()) {
                secondPicker.setValue(msg.arg1);
                if (msg.arg1 == 0) {
                    mMinuteNow += 1;
                    if (mMinuteNow == 60) {
                        mMinuteNow = 0;
                        mHourNow += 1;
                        if (mHourNow == 24) {
                            mHourNow = 0;
                            Calendar c = Calendar.getInstance();
                            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
                        }
                        hourPicker.setValue(mHourNow);
                    }
                    minutePicker.setValue(mMinuteNow);
                }
            }
        }
    };

    /**
     * Adds one second to the shown date-time text and reposts itself every second until
     * removeCallbacks in setAllParams, the dialog confirm or onDestroy stops it.
     */
    Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            // timeHandler already runs on the main looper, so runOnUiThread executes this inner
            // block immediately on the same thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // 设置TextView显示最新的时间
                    tvDateTime.setText(timeAddBeatTime(tvDateTime.getText().toString()));
                }
            });
            timeHandler.postDelayed(this, 1000);// 每秒执行一次
        }
    };

    /**
     * Parses the text with the pattern from R.string.date_time_format, adds one second through
     * Calendar and formats it back, so the day and month roll over properly, for example from
     * 23:59:59 to 00:00:00 of the next day. Only ParseException is caught, and it yields the fixed
     * all-zero string.
     */
    private String timeAddBeatTime(String time) {
        String s;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_time_format), Locale.CHINA);
            Date date = sdf.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.SECOND, 1);
            Date newDate = calendar.getTime();
            s = sdf.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
            s = "0000-00-00 00:00:00";
        }
        return s;
    }

    /**
     * Stops the picker timer before closing; super is not called, and finish() closes the screen
     * directly.
     */
    @Override
    public void onBackPressed() {
        canerTimerTask();
        finish();
    }

    /**
     * A null Intent, for example when a child screen closes without setting a result, skips
     * everything. The param-based switch runs for every result code, and the request-code switch
     * below acts only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String param = data.getStringExtra("setting_param");
            String summary = data.getStringExtra("setting_summary");

            switch (param) {
                // Changing the video standard fetches all parameters again, which refreshes values
                // and row visibility and restarts the clock loop.
                case "video_standard":// 制式设置
                    getAllParams();
                    break;
                case "video_resolution":// 分辨率
                    Constant.RESOLUTION = summary;
                    break;
                default:
                    break;
            }
            switch (requestCode) {
                case REQUEST_CODE_SET_SINGLE_PARAM:
                    if (resultCode == RESULT_OK) {
                        setReturnSettingSummary(summary, param);
                    }
                    break;
                case REQUEST_CODE_SET_INPUT_PARAM:
                    if (resultCode == RESULT_OK) {
                        setReturnSettingSummary(summary, param);
                    }
                    break;
                case REQUEST_CODE_SET_MULTI_INPUT_PARAM:
                    if (resultCode == RESULT_OK) {
                        switch (param) {
                            // An SD password was set, so the card is now locked and reset becomes
                            // available.
                            case "set_sd_psd":
                                tvSDLock.setText(TranslateUtil.translateToCN("locked", this));
                                rlSDReset.setEnabled(true);
                                rlSDReset.setAlpha(1.0f);
                                break;
                            // The correct password unlocked the card, so reset is disabled again,
                            // matching what case 101 does for unlocked.
                            case "input_sd_psd":
                                tvSDLock.setText(TranslateUtil.translateToCN("unlocked", this));
                                rlSDReset.setEnabled(false);
                                rlSDReset.setAlpha(0.5f);
                                break;
                            case "set_wifi_ap":
                                break;
                            // The password for a locked card was accepted, so the usual format
                            // confirmation follows.
                            case "format_sd":
                                showCleanSDAlertDialog();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

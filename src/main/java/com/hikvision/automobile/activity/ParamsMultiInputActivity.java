/*
 * Shows one of several input forms, picked by the setting_param extra: Wi-Fi password, SD card
 * lock password, SD unlock or format check, platform server settings in two layouts, or 4G
 * settings. The matching values are sent as requests through AmbaUtil. onCreate inflates the
 * form's ViewStub, and the platform and 4G forms also ask for their current values. The commit
 * button then routes to the matching validate-and-send method. Replies arrive on the
 * receiverMessage callback, which queues them on MyHandler so views are touched on the UI thread.
 * There a non-zero rval becomes an error toast, and each known ID fills a form, chains a follow-up
 * request, or reports success and closes.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.ChangeWIFIJson;
import com.hikvision.automobile.preference.MyTextPreference;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含了EditText的参数设置界面
 * 密码输入界面
 */

public class ParamsMultiInputActivity extends BaseActivity implements AmbaListener, View.OnClickListener {

    /**
     * Also the key under which this activity's listener is registered in addSubscribeList and
     * removed in onPause, so both calls must use this same value.
     */
    private final String TAG = ParamsMultiInputActivity.class.getSimpleName();

    /**
     * Set to this in onCreate; setPlatformInfo and the 4G verify click listener read string
     * resources through it.
     */
    private Context mContext = null;

    /**
     * Each PARAM_* value is compared with the setting_param extra in setViewToShow and onClick.
     * The extra must carry exactly one of these strings for a form to appear and for the commit
     * button to do anything.
     */
    public static final String PARAM_SET_WIFI_AP = "set_wifi_ap"; // WiFi名称密码
    public static final String PARAM_SET_SD_PSD = "set_sd_psd"; // SD卡加密密码
    public static final String PARAM_INPUT_SD_PSD = "input_sd_psd"; // 加密解锁
    public static final String PARAM_FORMAT_SD = "format_sd"; // 格式化
    public static final String PARAM_SET_PLATFORM_INFO = "set_platform_info"; // 平台设置
    public static final String PARAM_SET_PLATFORM_INFO_CUSTOM = "set_platform_info_custom"; // 平台设置（自定义）
    public static final String PARAM_SET_4G_INFO = "set_4g_info"; // 4G设置

    /**
     * Read once from the setting_param extra in onCreate. On success it is echoed back as
     * setting_param in the result intent, so the starting activity can tell which setting
     * finished.
     */
    private String param; // 传入的参数

    /**
     * Request codes for the two ParamsListActivity pickers. onActivityResult uses them to decide
     * whether the returned label goes to the platform-type text or to the 4G verify preference.
     */
    private final int REQUEST_CODE_SET_SINGLE_PARAM = 100; // Platform type设置界面
    private final int REQUEST_CODE_SET_SINGLE_PARAM_4G = 101; // 4G设置界面 验证类型选择界面

    /**
     * Built during construction, so its messages are handled on the thread that created the
     * activity, the UI thread. receiverMessage routes every reply through it.
     */
    MyHandler myHandler = new MyHandler(this);

    /**
     * Static, so it holds no hidden reference to the activity; only the WeakReference links them.
     * A reply arriving after the activity has been collected is dropped with no effect.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<ParamsMultiInputActivity> mActivity;

        MyHandler(ParamsMultiInputActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {

            final ParamsMultiInputActivity theActivity = mActivity.get();
            // obj is the raw reply text that receiverMessage stored, either a JSON reply or the
            // connection-failure marker checked next.
            String msg = message.obj.toString();
            if (theActivity != null) {
                // A socket connection failure closes the screen at once, whatever the message ID
                // is.
                if ("amba_connect_failed".equalsIgnoreCase(msg)) { // 连接socket失败
                    theActivity.finish();
                } else if (AnalysicResult.getRval(msg) != 0) {

                    // Any non-zero rval is treated as a device-side error. The code is mapped
                    // through ErrorInfo to a position and then to a readable reason, and none of
                    // the ID-specific branches below run.
                    int errorPosition = theActivity.mErrorInfo.getErrorPosition(AnalysicResult
                            .getRval(msg));
                    theActivity.showToastFailure(theActivity,
                            theActivity.mErrorInfo.getErrorReason(errorPosition));
                } else {
                    // Shared by the success branches below that hand setting_param back to the
                    // caller with RESULT_OK.
                    Intent intent = new Intent();
                    switch (message.what) {
                        // WiFi设置
                        case 1554:
                            // Reply to the request that setWifiAp sends under the same ID 1554.
                            ChangeWIFIJson apWIFIJson = JSON.parseObject(msg, ChangeWIFIJson.class);
                            if (apWIFIJson.getRval() == 0) {
                                theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.toast_wifi_success));
                                // After a successful change, sends request 1537 with no arguments
                                // and clears Constant.hasConnectedOnce, then stores the password.
                                AmbaUtil.getInstance().sendRequest(1537, null, null);
                                Constant.hasConnectedOnce = false;
                                // 保存密码
                                final String ssid = theActivity.tvWifiName.getText().toString();
                                final String psd = theActivity.etWifiPsd.getText().toString();
                                // Saves the new password in preferences with the SSID shown on
                                // screen as the key, so a later lookup by network name finds it.
                                PreferencesUtils.putString(theActivity, ssid, psd);
                                // 断开当前连接的WIFI
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The runnable captures only the SSID string, so it still
                                        // runs one second later even though finish is called
                                        // straight after scheduling it. The new Handler binds to
                                        // the current looper, which is the UI thread here.
                                        WifiManagerHelper.getInstance().disableCertainNetwork(ssid);
                                    }
                                }, 1000);
                                theActivity.finish();
                            } else {
                                theActivity.showToastFailure(theActivity, theActivity.getString(R.string.toast_wifi_wrong));
                            }
                            break;
                        // 设置成功 关闭Activity
                        case 32:
                            theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                            intent.putExtra("setting_param", theActivity.param);
                            theActivity.setResult(RESULT_OK, intent);
                            theActivity.finish();
                            break;
                        // SD卡密码设置
                        case 104:
                            // Compares strings by character, not numerically. "v1.0.1" and
                            // "v1.1.0" are greater than "v1.0.0" and take the restart-dialog path.
                            // "v1.0.0" itself compares equal, returns 0, and falls to the else
                            // branch.
                            if (Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0) {// 版本大于1.0.0
                                // Both dialog buttons close the dialog and finish the activity.
                                // Only confirm first sends request 32 with no arguments; cancel
                                // just leaves.
                                View v = LayoutInflater.from(theActivity).inflate(R.layout.dialog_ok_cancel_with_title,
                                        null);
                                ((TextView) v.findViewById(R.id.confirm_title))
                                        .setText(R.string.need_to_root);
                                ((TextView) v.findViewById(R.id.confirm_content))
                                        .setText(R.string.is_restart_now);
                                v.findViewById(R.id.dialog_cancel).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                theActivity.dismissCustomDialog();
                                                theActivity.finish();
                                            }
                                        });
                                v.findViewById(R.id.dialog_confirm).setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                AmbaUtil.getInstance().sendRequest(
                                                        32, null, null);
                                                theActivity.dismissCustomDialog();
                                                theActivity.finish();
                                            }
                                        });

                                theActivity.showCustomDialog(v, R.style.CustomDialog, null, null,
                                        null, false);
                            } else {
                                // On older protocol versions, reply 104 is followed by a status
                                // request with "locked". Its reply arrives as ID 102 and, with
                                // param set_sd_psd, reaches the else branch of case 102, which
                                // reports lock success.
                                AmbaUtil.getInstance().sendRequestForStatus("locked", "false");
                            }
                            break;
                        // ID 102 serves both lock and unlock, so the active form decides the
                        // outcome. The literal "input_sd_psd" equals PARAM_INPUT_SD_PSD, the
                        // unlock path started by unlockSDCard.
                        case 102:
                            if ("input_sd_psd".equalsIgnoreCase(theActivity.param)) {
                                // Same version check and restart dialog as case 104. On older
                                // versions, unlock success is reported directly and the caller
                                // gets RESULT_OK.
                                if (Constant.PROTOCOL_VERSION.compareTo("v1.0.0") > 0) {// 版本大于1.0.0
                                    View v = LayoutInflater.from(theActivity).inflate(R.layout.dialog_ok_cancel_with_title,
                                            null);
                                    ((TextView) v.findViewById(R.id.confirm_title))
                                            .setText(R.string.need_to_root);
                                    ((TextView) v.findViewById(R.id.confirm_content))
                                            .setText(R.string.is_restart_now);
                                    v.findViewById(R.id.dialog_cancel).setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    theActivity.dismissCustomDialog();
                                                    theActivity.finish();
                                                }
                                            });
                                    v.findViewById(R.id.dialog_confirm).setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    AmbaUtil.getInstance().sendRequest(
                                                            32, null, null);
                                                    theActivity.dismissCustomDialog();
                                                    theActivity.finish();
                                                }
                                            });

                                    theActivity.showCustomDialog(v, R.style.CustomDialog, null, null,
                                            null, false);
                                } else {
                                    theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.sd_unlock_success));
                                    intent.putExtra("setting_param", theActivity.param);
                                    theActivity.setResult(RESULT_OK, intent);
                                    theActivity.finish();
                                }
                            } else {
                                // Reached for any param other than input_sd_psd, including
                                // set_sd_psd after the 104 status chain, and reports lock success.
                                theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.sd_lock_success));
                                intent.putExtra("setting_param", theActivity.param);
                                theActivity.setResult(RESULT_OK, intent);
                                theActivity.finish();
                            }
                            break;
                        // Reply to the 2050 query sent from setViewToShow. The loading dialog
                        // shown there is dismissed first, then the set_platform_info form is
                        // filled. setPlatformInfoView exists only for that form.
                        case 2050:
                            // 取消当前Dailog
                            theActivity.dismissCustomDialog();
                            JSONObject obj = JSON.parseObject(msg);
                            ToggleButton platformEnable = (ToggleButton) theActivity.setPlatformInfoView.findViewById(R.id.platform_enable);
                            // The toggle is on only when "enable" is present and equals "on"
                            // ignoring case; a missing, empty or any other value leaves it off.
                            if (StringUtil.isEmpty(obj.getString("enable")) || !obj.getString(
                                    "enable").equalsIgnoreCase("on")) {
                                platformEnable.setChecked(false);
                            } else {
                                platformEnable.setChecked(true);
                            }
                            EditText platformIp = (EditText) theActivity.setPlatformInfoView.findViewById(R.id.platform_ip);
                            platformIp.setText(obj.getString("ip"));

                            EditText platformPort = (EditText) theActivity.setPlatformInfoView.findViewById(R.id.platform_port);
                            // port is read as an Integer and written into the field as its decimal
                            // text.
                            platformPort.setText(String.valueOf(obj.getInteger("port")));

                            EditText platformId = (EditText) theActivity.setPlatformInfoView.findViewById(R.id.platform_id);
                            platformId.setText(obj.getString("id"));

                            // The platform-type row is shown only when the reply contains "type";
                            // otherwise it is hidden. Its text then does not match either type
                            // label, so setPlatformInfo maps it to -1 and sends without a type.
                            if (obj.containsKey("type")) {
                                theActivity.rlPlatformType.setVisibility(View.VISIBLE);
                                int platformType = obj.getInteger("type");
                                // 1 shows the ehome label and 2 the telematics label. Any other
                                // number leaves the previous text, which setPlatformInfo later
                                // maps back to -1.
                                switch (platformType) {
                                    case 1:
                                        theActivity.tvPlatformType.setText(theActivity.getString(R.string
                                                .platform_type_ehome));
                                        break;
                                    case 2:
                                        theActivity.tvPlatformType.setText(theActivity.getString(R.string
                                                .platform_type_telematics));
                                        break;
                                }

                                // The click listener is attached only when a reply carrying "type"
                                // arrives, so tapping the row earlier does nothing.
                                theActivity.rlPlatformType.setOnClickListener(new View
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // optionsRequest pairs with options by index: "1" goes
                                        // with ehome and "2" with telematics. The chosen label is
                                        // read back as setting_summary in onActivityResult under
                                        // REQUEST_CODE_SET_SINGLE_PARAM.
                                        CharSequence[] optionsRequest = new CharSequence[] {"1", "2"};
                                        CharSequence[] options = new CharSequence[] {theActivity
                                                .getString(R.string.platform_type_ehome), theActivity
                                                .getString(R.string.platform_type_telematics)};
                                        Bundle bundle = new Bundle();
                                        bundle.putCharSequenceArray("setting_options",
                                                options);
                                        bundle.putCharSequenceArray("setting_options_request",
                                                optionsRequest);
                                        bundle.putString("setting_title", theActivity.getString(R
                                                .string.platform_type));
                                        bundle.putString("setting_summary",
                                                theActivity.tvPlatformType.getText().toString());
                                        bundle.putString("setting_param", "platform_type");

                                        Intent intent = new Intent(theActivity, ParamsListActivity.class);
                                        intent.putExtras(bundle);

                                        theActivity.startActivityForResult(intent, theActivity.REQUEST_CODE_SET_SINGLE_PARAM);
                                    }
                                });
                            } else {
                                theActivity.rlPlatformType.setVisibility(View.GONE);
                            }
                            break;
                        // Success reply after saving platform settings. No result is set, so the
                        // starting activity receives the default RESULT_CANCELED.
                        case 2049:
                            theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                            theActivity.finish();
                            break;
                        // 平台配置信息
                        case 2057:
                            // 取消当前Dailog
                            theActivity.dismissCustomDialog();
                            // Same parsing rules as case 2050, but on the custom form's views. obj
                            // reuses the variable declared in case 2050, which works because all
                            // switch cases share one scope.
                            obj = JSON.parseObject(msg);
                            ToggleButton enable = (ToggleButton) theActivity.setPlatformCustomView.findViewById(R
                                    .id.platform_enable);
                            if (StringUtil.isEmpty(obj.getString("enable")) || !obj.getString(
                                    "enable").equalsIgnoreCase("on")) {
                                enable.setChecked(false);
                            } else {
                                enable.setChecked(true);
                            }
                            EditText ip = (EditText) theActivity.setPlatformCustomView.findViewById(R.id.platform_ip);
                            ip.setText(obj.getString("ip"));

                            EditText port = (EditText) theActivity.setPlatformCustomView.findViewById(R.id.platform_port);
                            port.setText(String.valueOf(obj.getInteger("port")));

                            // When the reply lacks term_id or transport_id, that row is hidden.
                            // Its field is still read and sent by setPlatformInfoCustom.
                            if (obj.containsKey("term_id")) {
                                EditText terminalId = (EditText) theActivity.setPlatformCustomView.findViewById
                                        (R.id.platform_terminal_id);
                                terminalId.setText(obj.getString("term_id"));
                            } else {
                                LinearLayout rlTeminalId = (LinearLayout) theActivity.setPlatformCustomView
                                        .findViewById(R.id.rl_terminal_id);
                                rlTeminalId.setVisibility(View.GONE);
                            }

                            if (obj.containsKey("transport_id")) {
                                EditText serialNumber = (EditText) theActivity.setPlatformCustomView.findViewById
                                        (R.id.platform_serial);
                                serialNumber.setText(obj.getString("transport_id"));
                            } else {
                                LinearLayout rlSerialNum = (LinearLayout) theActivity.setPlatformCustomView
                                        .findViewById(R.id.rl_serial_num);
                                rlSerialNum.setVisibility(View.GONE);
                            }

                            break;
                        case 2056:
                            theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                            theActivity.finish();
                            break;
                        // 4G信息
                        case 1570:
                            // Fills the 4G form; init4GInfo relies on the views that setViewToShow
                            // bound for set_4g_info.
                            theActivity.init4GInfo(msg);
                            break;
                        case 1569:
                            theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                            theActivity.finish();
                            break;
                        // Other subscribed IDs, such as 1537, get only the rval error check above
                        // and nothing else.
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_params_multi_input);

        findViewById(R.id.btn_commit).setOnClickListener(this);
        initTitleBar(getIntent().getStringExtra("setting_title"));

        mContext = this;
        // Must be set before setViewToShow. A switch on a null String throws NullPointerException,
        // so the starting activity has to supply setting_param.
        param = getIntent().getStringExtra("setting_param");
        // Created before any reply can be handled, since MyHandler uses it on every non-zero rval.
        mErrorInfo = new ErrorInfo(this);

        vsSetWifiAp = (ViewStub) findViewById(R.id.vs_set_wifi_ap);
        vsSetSDPsd = (ViewStub) findViewById(R.id.vs_set_sd_psd);
        vsInputSDPsd = (ViewStub) findViewById(R.id.vs_input_sd_psd);
        vsSetPlatformInfo = (ViewStub) findViewById(R.id.vs_set_platform_info);
        vsSetPlatformCustom = (ViewStub) findViewById(R.id.vs_set_platform_custom);
        vsSet4GInfo = (ViewStub) findViewById(R.id.vs_set_4g_info);

        // subscribed before setViewToShow sends 2050/2057/1570, so their replies are not lost
        addSubscribeList();
        setViewToShow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again under TAG, restoring delivery after onPause removed the listener, for
        // example on return from a ParamsListActivity picker. On first start this follows the
        // registration already made in onCreate.
        addSubscribeList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 取消注册
        AmbaUtil.getInstance().removeAmbaListener(TAG);
    }

    /**
     * Registers one listener under TAG for every reply ID that MyHandler acts on, plus 1537. The
     * list is rebuilt on each call.
     */
    private void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(1554);
        subscribeList.add(102);
        subscribeList.add(104);
        subscribeList.add(32);
        subscribeList.add(1537);
        subscribeList.add(2050);
        subscribeList.add(2049);
        subscribeList.add(2057);
        subscribeList.add(2056);
        subscribeList.add(1570);
        subscribeList.add(1569);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    /**
     * Turns rval error codes into readable reasons for MyHandler; set in onCreate.
     */
    private ErrorInfo mErrorInfo;

    /**
     * These views are bound only for the form that param selects, and the rest stay null. Each
     * commit method therefore runs only for its own param, as onClick ensures.
     */
    private TextView tvWifiName;
    private EditText etWifiPsd;
    private EditText etWifiPsdSecond;
    private EditText et4GApn;
    private EditText et4GTelephone;
    private EditText et4GUsername;
    private EditText et4GPassword;
    private EditText et4GMtu;

    /**
     * A ViewStub can be inflated only once. setViewToShow runs only from onCreate, so each stub is
     * inflated at most once per instance.
     */
    private ViewStub vsSetWifiAp;
    private ViewStub vsSetSDPsd;
    private ViewStub vsInputSDPsd;
    private ViewStub vsSetPlatformInfo;
    private ViewStub vsSetPlatformCustom;
    private ViewStub vsSet4GInfo;

    private View setWifiApView;
    private View setSDPsdView;
    private View inputSDPsdView;
    private View setPlatformInfoView;
    private View setPlatformCustomView;
    private View set4GInfoView;

    /**
     * Bound only in the set_platform_info form. The platform-type text also serves as the stored
     * selection that setPlatformInfo reads back.
     */
    private RelativeLayout rlPlatformType;
    private TextView tvPlatformType;

    /**
     * Its summary text holds the chosen 4G verify type, which set4GInfo maps back to 0, 1 or 2.
     */
    private MyTextPreference mtp4GVerify;

    /**
     * Inflates and binds the form for param. The platform and 4G forms also request their current
     * values, and MyHandler fills the fields when those replies arrive. An unrecognised param
     * inflates nothing.
     */
    private void setViewToShow() {
        switch (param) {
            case PARAM_SET_WIFI_AP:
                vsSetWifiAp.inflate();
                setWifiApView = findViewById(R.id.inflate_set_wifi_ap);

                tvWifiName = (TextView) setWifiApView.findViewById(R.id.tv_wifi_name);
                WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
                WifiInfo currentWifiInfo = manager.getConnectionInfo();
                // getSSID wraps UTF-8 network names in double quotes, so a returned "\"Cam01\"" is
                // shown as Cam01. The name sits in a TextView, so only the password is typed.
                String currentSsid = currentWifiInfo.getSSID().replace("\"", "");
                tvWifiName.setText(currentSsid);

                etWifiPsd = (EditText) setWifiApView.findViewById(R.id.et_wifi_password);
                etWifiPsdSecond = (EditText) setWifiApView.findViewById(R.id.et_wifi_password_second);
                break;
            case PARAM_SET_SD_PSD:
                vsSetSDPsd.inflate();
                setSDPsdView = findViewById(R.id.inflate_set_sd_psd);
                break;
            case PARAM_INPUT_SD_PSD:
                vsInputSDPsd.inflate();
                inputSDPsdView = findViewById(R.id.inflate_input_sd_psd);
                break;
            // Format uses the same password-entry layout as unlock; only the commit action
            // differs.
            case PARAM_FORMAT_SD:
                vsInputSDPsd.inflate();
                inputSDPsdView = findViewById(R.id.inflate_input_sd_psd);
                break;
            case PARAM_SET_PLATFORM_INFO:
                // The progress dialog gives up after 15000 ms with the get_data_failed text unless
                // the 2050 reply dismisses it first.
                showCustomProgressDialog(getString(R.string.get_param_loading), 15000, false, getString(R.string.get_data_failed));
                vsSetPlatformInfo.inflate();
                setPlatformInfoView = findViewById(R.id.inflate_set_platform_info);
                rlPlatformType = (RelativeLayout) setPlatformInfoView.findViewById(R.id.rl_platform_type);
                tvPlatformType = (TextView) setPlatformInfoView.findViewById(R.id.tv_platform_type);
                AmbaUtil.getInstance().sendRequest(2050, null, null);
                break;
            case PARAM_SET_PLATFORM_INFO_CUSTOM:
                showCustomProgressDialog(getString(R.string.get_param_loading), 15000, false, getString(R.string.get_data_failed));
                vsSetPlatformCustom.inflate();
                setPlatformCustomView = findViewById(R.id.inflate_set_platform_custom);

                EditText serialNumber = (EditText) setPlatformCustomView.findViewById(R.id.platform_serial);
                // Limits the serial to 12 and the terminal id to 7 letters or digits. setFilters
                // replaces the whole filter array, including any length limit set in the layout.
                serialNumber.setFilters(new InputFilter[] {new NumberAndCharacterMaxLength12Filter
                ()});
                EditText terminalId2 = (EditText) setPlatformCustomView.findViewById(R.id.platform_terminal_id);
                terminalId2.setFilters(new InputFilter[] {new NumberAndCharacterMaxLength7Filter
                ()});

                AmbaUtil.getInstance().sendRequest(2057, null, null);
                break;
            case PARAM_SET_4G_INFO:
                vsSet4GInfo.inflate();
                set4GInfoView = findViewById(R.id.inflate_set_4g_info);

                et4GApn = (EditText) set4GInfoView.findViewById(R.id.four_g_apn);
                et4GTelephone = (EditText) set4GInfoView.findViewById(R.id.four_g_telephone);
                et4GUsername = (EditText) set4GInfoView.findViewById(R.id.four_g_username);
                et4GPassword = (EditText) set4GInfoView.findViewById(R.id.four_g_password);
                et4GMtu = (EditText) set4GInfoView.findViewById(R.id.four_g_mtu);
                mtp4GVerify = (MyTextPreference) set4GInfoView.findViewById(R.id.four_g_verify);

                AmbaUtil.getInstance().sendRequest(1570, null, null);
                break;
        }
    }

    /**
     * Checks run in order and the first failure wins: empty password, fewer than 8 characters,
     * empty confirmation, then mismatch. Both entries are trimmed, so "abcdefgh" and "abcdefgh "
     * match and request 1554 is sent.
     */
    private void setWifiAp() {
        String wifiName = tvWifiName.getText().toString().trim();
        String psd = etWifiPsd.getText().toString().trim();
        String psd2 = etWifiPsdSecond.getText().toString().trim();

        if (StringUtil.isEmpty(psd)) {
            showToastWarning(this, getString(R.string.toast_psd_empty));
        } else if (psd.length() < 8) {
            showToastWarning(this, getString(R.string.toast_password_less));
        } else if (StringUtil.isEmpty(psd2)) {
            showToastWarning(this, getString(R.string.toast_psd_empty_2));
        } else if (!psd.equals(psd2)) {
            showToastWarning(this, getString(R.string.psd_different_hint));
        } else {
            AmbaUtil.getInstance().sendRequestForWifi(1554, wifiName, psd);
        }
    }

    /**
     * Same check order as setWifiAp but with a 6-character minimum and no trimming. Surrounding
     * spaces count toward the length and must match in both fields.
     */
    private void setSDPsd() {
        EditText etPsd = (EditText) setSDPsdView.findViewById(R.id.et_psd);
        EditText etPsd2 = (EditText) setSDPsdView.findViewById(R.id.et_psd_2);
        String psd = etPsd.getText().toString();
        String psd2 = etPsd2.getText().toString();

        if (StringUtil.isEmpty(psd)) {
            showToastWarning(this, getString(R.string.toast_psd_empty));
        } else if (psd.length() < 6) {
            showToastWarning(this, getString(R.string.psd_enter_hint));
        } else if (StringUtil.isEmpty(psd2)) {
            showToastWarning(this, getString(R.string.toast_psd_empty_2));
        } else if (!psd.equals(psd2)) {
            showToastWarning(this, getString(R.string.psd_different_hint));
        } else {
            showCustomProgressDialog(getString(R.string.sd_locking), 15000, false, getString(R.string
                    .sd_lock_failed));

            // 加密
            String psdEncrypted = TranslateUtil.psdEncrypt(psd);
            AmbaUtil.getInstance().sendRequestForPassword(psdEncrypted);
        }
    }

    /**
     * The check is local: the encrypted input must equal the setting_summary extra supplied by the
     * caller. A mismatch shows psd_error_hint without any request, and a match sends the unlock
     * status request.
     */
    private void unlockSDCard() {
        EditText etPsd = (EditText) inputSDPsdView.findViewById(R.id.et_psd);
        String psd = etPsd.getText().toString();

        if (StringUtil.isEmpty(psd)) {
            showToastWarning(this, getString(R.string.toast_psd_empty));
        } else if (psd.length() < 6) {
            showToastWarning(this, getString(R.string.psd_enter_hint));
        } else if (!TranslateUtil.psdEncrypt(psd).equals(getIntent().getStringExtra("setting_summary"))) {
            showToastFailure(this, getString(R.string.psd_error_hint));
        } else {
            showCustomProgressDialog(getString(R.string.sd_unlocking), 15000, false, getString(R
                    .string.sd_unlock_failed));
            // This only starts the unlock. The 102 reply decides between the restart dialog and
            // finishing with RESULT_OK.
            AmbaUtil.getInstance().sendRequestForStatus("unlocked", "false");
        }
    }

    /**
     * Same local password check as unlockSDCard, with a different error text, but it sends
     * nothing. On a match it returns RESULT_OK with setting_param to the starting activity and
     * closes.
     */
    private void formatSDCard() {
        EditText etPsd = (EditText) inputSDPsdView.findViewById(R.id.et_psd);
        String psd = etPsd.getText().toString();

        if (StringUtil.isEmpty(psd)) {
            showToastWarning(this, getString(R.string.toast_psd_empty));
        } else if (psd.length() < 6) {
            showToastWarning(this, getString(R.string.psd_enter_hint));
        } else if (!TranslateUtil.psdEncrypt(psd).equals(getIntent().getStringExtra("setting_summary"))) {
            showToastFailure(this, getString(R.string.psd_error_hint_2));
        } else {
            Intent intent = new Intent();
            intent.putExtra("setting_param", param);
            // 设置返回的数据
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Port and platform id must be non-empty after trimming, or the method returns with no
     * message. The ip is sent as typed, without a trim or any check.
     */
    private void setPlatformInfo() {
        ToggleButton enable = (ToggleButton) setPlatformInfoView.findViewById(R.id.platform_enable);
        String isEnable = enable.isChecked() ? "on" : "off";

        EditText ip = (EditText) setPlatformInfoView.findViewById(R.id.platform_ip);
        String ipStr = ip.getText().toString();

        EditText port = (EditText) setPlatformInfoView.findViewById(R.id.platform_port);
        String portStr = port.getText().toString().trim();

        if (StringUtil.isEmpty(portStr)) {
            return;
        }

        EditText platformId = (EditText) setPlatformInfoView.findViewById(R.id.platform_id);
        String platformIdStr = platformId.getText().toString().trim();

        if (StringUtil.isEmpty(platformIdStr)) {
            return;
        }

        // Maps the platform-type label back to a number using the same two strings MyHandler
        // displays: ehome gives 1 and telematics gives 2. Anything else gives -1, which picks the
        // request form without a type.
        int type = -1;
        if (mContext.getString(R.string.platform_type_ehome).equalsIgnoreCase(tvPlatformType.getText().toString())) {
            type = 1;
        } else if (mContext.getString(R.string.platform_type_telematics).equalsIgnoreCase(tvPlatformType.getText().toString())) {
            type = 2;
        }

        // A port such as "80a", or one past the int range, makes parseInt throw
        // NumberFormatException before any request is sent. The error is logged and a
        // setting_failure toast is shown.
        try {
            if (type == -1) {
                AmbaUtil.getInstance().sendRequestForSetPlatform(isEnable,
                        ipStr, Integer.parseInt(portStr), platformIdStr);
            } else {
                AmbaUtil.getInstance().sendRequestForSetPlatformWithType(isEnable,
                        ipStr, Integer.parseInt(portStr), platformIdStr, type);
            }
        } catch (Exception e) {
            HikLog.debugLog(TAG, e.toString());
            showToastFailure(this, getString(R.string.setting_failure));
        }
    }

    /**
     * Only the port is required. The ip, terminal id and serial may be empty and are sent trimmed,
     * including those whose rows case 2057 hid.
     */
    private void setPlatformInfoCustom() {
        ToggleButton enable = (ToggleButton) setPlatformCustomView.findViewById(R.id.platform_enable);
        String isEnable = enable.isChecked() ? "on" : "off";

        EditText ip = (EditText) setPlatformCustomView.findViewById(R.id.platform_ip);
        String ipStr = ip.getText().toString().trim();

        EditText port = (EditText) setPlatformCustomView.findViewById(R.id.platform_port);
        String portStr = port.getText().toString().trim();

        if (StringUtil.isEmpty(portStr)) {
            return;
        }

        EditText terminalId = (EditText) setPlatformCustomView.findViewById(R.id.platform_terminal_id);
        String terminalIdStr = terminalId.getText().toString().trim();

        EditText serialNumber = (EditText) setPlatformCustomView.findViewById(R.id.platform_serial);
        String serialNumberStr = serialNumber.getText().toString().trim();

        try {
            AmbaUtil.getInstance().sendRequestForSetPlatform(isEnable,
                    ipStr, Integer.parseInt(portStr), terminalIdStr, serialNumberStr);
        } catch (Exception e) {
            HikLog.debugLog(TAG, e.toString());
            showToastFailure(this, getString(R.string.setting_failure));
        }
    }

    /**
     * Called from MyHandler on the UI thread for reply 1570, after setViewToShow bound the 4G
     * views.
     */
    private void init4GInfo(String msg) {
        JSONObject obj = JSON.parseObject(msg);
        ToggleButton fourGEnable = (ToggleButton) set4GInfoView.findViewById(R.id.four_g_enable);
        // Same rule as the platform enable flag: only "on", ignoring case, checks the toggle.
        if (StringUtil.isEmpty(obj.getString("private_enable")) || !obj.getString
                ("private_enable").equalsIgnoreCase("on")) {
            fourGEnable.setChecked(false);
        } else {
            fourGEnable.setChecked(true);
        }

        et4GApn.setText(obj.getString("apn"));
        et4GTelephone.setText(obj.getString("telephone"));
        et4GUsername.setText(obj.getString("username"));
        et4GPassword.setText(obj.getString("password"));
        et4GMtu.setText(String.valueOf(obj.getInteger("mtu")));

        // verify is unboxed to int. 0, 1 and 2 set the matching label, and any other value leaves
        // the summary as it was, which set4GInfo then maps to type 0.
        int verifyType = obj.getInteger("verify");
        switch (verifyType) {
            case 0:
                mtp4GVerify.setSummary(getString(R.string.four_g_verify_0));
                break;
            case 1:
                mtp4GVerify.setSummary(getString(R.string.four_g_verify_1));
                break;
            case 2:
                mtp4GVerify.setSummary(getString(R.string.four_g_verify_2));
                break;
        }
        // The picker is wired only when a 1570 reply arrives, so tapping the row earlier does
        // nothing. The values "0" to "2" pair with the labels by index, and the chosen label
        // returns under REQUEST_CODE_SET_SINGLE_PARAM_4G.
        mtp4GVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] optionsRequest = new CharSequence[] {"0", "1", "2"};
                CharSequence[] options = new CharSequence[] {mContext
                        .getString(R.string.four_g_verify_0), mContext
                        .getString(R.string.four_g_verify_1), mContext
                        .getString(R.string.four_g_verify_2)};
                Bundle bundle = new Bundle();
                bundle.putCharSequenceArray("setting_options", options);
                bundle.putCharSequenceArray("setting_options_request", optionsRequest);
                bundle.putString("setting_title", mContext.getString(R.string.four_g_verify));
                bundle.putString("setting_summary", mtp4GVerify.getSummary());
                bundle.putString("setting_param", "4g_type");

                Intent intent = new Intent(ParamsMultiInputActivity.this, ParamsListActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_SET_SINGLE_PARAM_4G);
            }
        });
    }

    /**
     * Reads the 4G form back. apn is sent as typed, while telephone, username and password are
     * trimmed.
     */
    private void set4GInfo() {
        ToggleButton enable = (ToggleButton) set4GInfoView.findViewById(R.id.four_g_enable);
        String isEnable = enable.isChecked() ? "on" : "off";

        String apn = et4GApn.getText().toString();
        String telephone = et4GTelephone.getText().toString().trim();
        String username = et4GUsername.getText().toString().trim();
        String password = et4GPassword.getText().toString().trim();

        // The MTU must parse as an int. An empty field or "1500.5" throws NumberFormatException,
        // shows setting_failure and returns before anything is sent.
        int mtu = 0;
        try {
            mtu = Integer.parseInt(et4GMtu.getText().toString().trim());
        } catch (Exception e) {
            HikLog.debugLog(TAG, e.toString());
            showToastFailure(this, getString(R.string.setting_failure));
            return;
        }

        // Reverse of the label mapping in init4GInfo. A summary matching none of the three labels
        // falls back to the initial type 0.
        int type = 0;
        if (getString(R.string.four_g_verify_0).equalsIgnoreCase(mtp4GVerify.getSummary())) {
            type = 0;
        } else if (getString(R.string.four_g_verify_1).equalsIgnoreCase(mtp4GVerify.getSummary())) {
            type = 1;
        } else if (getString(R.string.four_g_verify_2).equalsIgnoreCase(mtp4GVerify.getSummary())) {
            type = 2;
        }

        // An exception from the send is only logged, with no toast. Otherwise, feedback comes from
        // the reply that MyHandler handles.
        try {
            AmbaUtil.getInstance().sendRequestForSet4G(isEnable, apn, telephone, username, password, type, mtu);
        } catch (Exception e) {
            HikLog.debugLog(TAG, e.toString());
        }
    }

    /**
     * Only the commit button is handled. It routes to the method for param, which validates its
     * form and then warns, sends a request, or (for format) returns a result directly; an unknown
     * param does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                switch (param) {
                    case PARAM_SET_WIFI_AP:
                        setWifiAp();
                        break;
                    case PARAM_SET_SD_PSD:
                        setSDPsd();
                        break;
                    case PARAM_INPUT_SD_PSD:
                        unlockSDCard();
                        break;
                    case PARAM_FORMAT_SD:
                        formatSDCard();
                        break;
                    case PARAM_SET_PLATFORM_INFO:
                        setPlatformInfo();
                        break;
                    case PARAM_SET_PLATFORM_INFO_CUSTOM:
                        setPlatformInfoCustom();
                        break;
                    case PARAM_SET_4G_INFO:
                        set4GInfo();
                        break;
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker closed without a result intent, for example with Back, leaves both fields
        // unchanged.
        if (data == null) {
            return;
        }

        // The returned value is the display label. It is stored as text and converted back to a
        // number only when the form is submitted.
        String summary = data.getStringExtra("setting_summary");
        switch (requestCode) {
            case REQUEST_CODE_SET_SINGLE_PARAM:
                if (resultCode == RESULT_OK) {
                    tvPlatformType.setText(summary);
                }
                break;
            case REQUEST_CODE_SET_SINGLE_PARAM_4G:
                if (resultCode == RESULT_OK) {
                    mtp4GVerify.setSummary(summary);
                }
                break;
        }
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // Packs the reply ID and text into a pooled Message and queues it on myHandler. All view
        // work therefore happens in MyHandler on the thread that created the activity.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    /**
     * Accepts an edit only if the whole result stays within 12 characters and the inserted text is
     * entirely ASCII letters and digits. Otherwise it returns "", so the whole insertion is
     * dropped rather than shortened.
     */
    private static final class NumberAndCharacterMaxLength12Filter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int
                dstart, int dend) {
            String sourceString = source.toString();
            int destLen = dest.length();
            // New length is the current length, minus the replaced span, plus the inserted span.
            // With 11 characters, typing one more gives 11 - 0 + 1 = 12 and is kept; the next
            // gives 13 and is rejected. Deletions have an empty source, which matches the pattern,
            // so they always pass.
            if ((destLen - (dend - dstart) + end - start) > 12 || !sourceString.matches("^[0-9a-zA-Z]*$")) {
                return "";
            }
            return source;
        }
    }

    /**
     * Same rule as the 12-character filter with a limit of 7. Pasting "ABCDEFGH" into an empty
     * field gives 0 - 0 + 8 = 8, above 7, so nothing is inserted.
     */
    private static final class NumberAndCharacterMaxLength7Filter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int
                dstart, int dend) {
            String sourceString = source.toString();
            int destLen = dest.length();
            if ((destLen - (dend - dstart) + end - start) > 7 || !sourceString.matches("^[0-9a-zA-Z]*$")) {
                return "";
            }
            return source;
        }
    }
}

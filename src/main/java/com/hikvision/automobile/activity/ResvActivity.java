/*
 * Lists up to sixteen reserved values stored in the static strings Constant.resv1 to
 * Constant.resv16, and lets the user edit each one on the device through a dialog. initView reads
 * each string into a row. A string in the form "name:...,param:..." supplies the row's title and
 * summary, a plain string supplies only the summary, and an empty one hides the row. Tapping a row
 * opens a dialog, and confirming it sends request 2 through the shared AmbaUtil instance.
 * receiverMessage handles the reply: on success it updates the row and writes the rebuilt string
 * back to Constant, and on errors it shows a toast. A connection failure, a shutdown notification
 * or Wi-Fi loss closes the screen.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.preference.MyTextPreference;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义预留属性界面
 */
public class ResvActivity extends BaseActivity implements View.OnClickListener, AmbaListener {
    /**
     * Key used both to register and to remove this listener with AmbaUtil, so the two calls must
     * use the same value.
     */
    private final String TAG = ResvActivity.class.getSimpleName();

    /**
     * Rows 1 to 16 send the keys "resv" and "resv1" to "resv15", so each row's key number is one
     * less than its field number; onClick and receiverMessage must keep the same pairing.
     */
    private MyTextPreference resv1;
    private MyTextPreference resv2;
    private MyTextPreference resv3;
    private MyTextPreference resv4;
    private MyTextPreference resv5;
    private MyTextPreference resv6;
    private MyTextPreference resv7;
    private MyTextPreference resv8;
    private MyTextPreference resv9;
    private MyTextPreference resv10;
    private MyTextPreference resv11;
    private MyTextPreference resv12;
    private MyTextPreference resv13;
    private MyTextPreference resv14;
    private MyTextPreference resv15;
    private MyTextPreference resv16;
    private int tokenNumber;
    /**
     * Turns a nonzero rval from a reply into a message: its position is looked up first, then the
     * reason at that position. It is created at the end of initView.
     */
    private ErrorInfo mErrorInfo;
    /**
     * Holds the edit field of the dialog opened most recently; each showAlertDialog call replaces
     * it. On a success reply receiverMessage reads the new value from here, so the value applied
     * is whatever the field holds when the reply arrives.
     */
    private EditText etResvContent;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resv);
        tokenNumber = AmbaUtil.getInstance().getTokenNumber();
        initTitleBar(getString(R.string.resv));
        initView();
        // Ids 2 (replies to setting requests) and 7 (device notifications) are the two message ids
        // that receiverMessage switches on.
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(2);
        subscribeList.add(7); //通知消息节点
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
        addOnClickListener();
        // The state change is handled in onWifiDisconnected, which closes this screen.
        registerWifiReceiver(null, null); // wifi状态变化广播
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters under TAG so that replies stop reaching this activity after it is gone.
        AmbaUtil.getInstance().removeAmbaListener(TAG);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        resv1 = (MyTextPreference) findViewById(R.id.resv_1_textpreference);
        resv2 = (MyTextPreference) findViewById(R.id.resv_2_textpreference);
        resv3 = (MyTextPreference) findViewById(R.id.resv_3_textpreference);
        resv4 = (MyTextPreference) findViewById(R.id.resv_4_textpreference);
        resv5 = (MyTextPreference) findViewById(R.id.resv_5_textpreference);
        resv6 = (MyTextPreference) findViewById(R.id.resv_6_textpreference);
        resv7 = (MyTextPreference) findViewById(R.id.resv_7_textpreference);
        resv8 = (MyTextPreference) findViewById(R.id.resv_8_textpreference);
        resv9 = (MyTextPreference) findViewById(R.id.resv_9_textpreference);
        resv10 = (MyTextPreference) findViewById(R.id.resv_10_textpreference);
        resv11 = (MyTextPreference) findViewById(R.id.resv_11_textpreference);
        resv12 = (MyTextPreference) findViewById(R.id.resv_12_textpreference);
        resv13 = (MyTextPreference) findViewById(R.id.resv_13_textpreference);
        resv14 = (MyTextPreference) findViewById(R.id.resv_14_textpreference);
        resv15 = (MyTextPreference) findViewById(R.id.resv_15_textpreference);
        resv16 = (MyTextPreference) findViewById(R.id.resv_16_textpreference);

        // Each Constant string must be non-null, because setTitleAndSummary calls startsWith on it
        // before anything else.
        setTitleAndSummary(resv1, Constant.resv1);
        setTitleAndSummary(resv2, Constant.resv2);
        setTitleAndSummary(resv3, Constant.resv3);
        setTitleAndSummary(resv4, Constant.resv4);
        setTitleAndSummary(resv5, Constant.resv5);
        setTitleAndSummary(resv6, Constant.resv6);
        setTitleAndSummary(resv7, Constant.resv7);
        setTitleAndSummary(resv8, Constant.resv8);
        setTitleAndSummary(resv9, Constant.resv9);
        setTitleAndSummary(resv10, Constant.resv10);
        setTitleAndSummary(resv11, Constant.resv11);
        setTitleAndSummary(resv12, Constant.resv12);
        setTitleAndSummary(resv13, Constant.resv13);
        setTitleAndSummary(resv14, Constant.resv14);
        setTitleAndSummary(resv15, Constant.resv15);
        setTitleAndSummary(resv16, Constant.resv16);

        // Created after the rows are set up and before any reply can use it, since onCreate
        // registers the listener only after initView returns.
        mErrorInfo = new ErrorInfo(this);
    }

    /**
     * 根据约定格式解析数据显示名称和内容
     */
    private void setTitleAndSummary(MyTextPreference resv, String resvStr) {
        // Only strings that start with "name:" and contain ",param:" are split; for example
        // "name:Plate,param:AB12" gives title "Plate" and summary "AB12". Other rows keep the
        // title from the layout.
        if (resvStr.startsWith("name:") && resvStr.contains(",param:")) {
            // The value 5 skips the "name:" prefix. indexOf finds the first ",param:", so in
            // "name:A,param:B,param:C" the title is "A" and the summary is "B,param:C".
            String resvName = resvStr.substring(5, resvStr.indexOf(",param:"));
            resv.setTitle(resvName);
            // Adding 7 skips the seven characters of ",param:" so that the summary starts just
            // after the separator.
            resv.setSummary(resvStr.substring(resvStr.indexOf(",param:") + 7, resvStr.length()));
        } else {
            if (!StringUtil.isEmpty(resvStr)) {
                resv.setSummary(resvStr);
            } else {
                // An empty value hides the row, so the user cannot tap or edit it on this screen.
                resv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the stored string after a successful edit. If the old string used the name/param
     * form, the row's current title is kept and the param is replaced: old "name:Plate,param:AB12"
     * with input "CD34" gives "name:Plate,param:CD34". Otherwise the input alone becomes the new
     * value.
     */
    private String getTitleAndSummary(MyTextPreference resv, String resvStr, String input) {
        if (resvStr.startsWith("name:") && resvStr.contains(",param:")) {
            String title = resv.getTitle();
            resvStr = "name:" + title + ",param:" + input;
        } else {
            resvStr = input;
        }
        return resvStr;
    }

    private void addOnClickListener() {
        resv1.setOnClickListener(this);
        resv2.setOnClickListener(this);
        resv3.setOnClickListener(this);
        resv4.setOnClickListener(this);
        resv5.setOnClickListener(this);
        resv6.setOnClickListener(this);
        resv7.setOnClickListener(this);
        resv8.setOnClickListener(this);
        resv9.setOnClickListener(this);
        resv10.setOnClickListener(this);
        resv11.setOnClickListener(this);
        resv12.setOnClickListener(this);
        resv13.setOnClickListener(this);
        resv14.setOnClickListener(this);
        resv15.setOnClickListener(this);
        resv16.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to its device key; any id not listed does nothing.
        switch (v.getId()) {
            case R.id.resv_1_textpreference:
                showAlertDialog("resv", resv1);
                break;
            case R.id.resv_2_textpreference:
                showAlertDialog("resv1", resv2);
                break;
            case R.id.resv_3_textpreference:
                showAlertDialog("resv2", resv3);
                break;
            case R.id.resv_4_textpreference:
                showAlertDialog("resv3", resv4);
                break;
            case R.id.resv_5_textpreference:
                showAlertDialog("resv4", resv5);
                break;
            case R.id.resv_6_textpreference:
                showAlertDialog("resv5", resv6);
                break;
            case R.id.resv_7_textpreference:
                showAlertDialog("resv6", resv7);
                break;
            case R.id.resv_8_textpreference:
                showAlertDialog("resv7", resv8);
                break;
            case R.id.resv_9_textpreference:
                showAlertDialog("resv8", resv9);
                break;
            case R.id.resv_10_textpreference:
                showAlertDialog("resv9", resv10);
                break;
            case R.id.resv_11_textpreference:
                showAlertDialog("resv10", resv11);
                break;
            case R.id.resv_12_textpreference:
                showAlertDialog("resv11", resv12);
                break;
            case R.id.resv_13_textpreference:
                showAlertDialog("resv12", resv13);
                break;
            case R.id.resv_14_textpreference:
                showAlertDialog("resv13", resv14);
                break;
            case R.id.resv_15_textpreference:
                showAlertDialog("resv14", resv15);
                break;
            case R.id.resv_16_textpreference:
                showAlertDialog("resv15", resv16);
                break;
        }
    }

    private void showAlertDialog(final String key, MyTextPreference resv) {
        // A new dialog view is inflated on every tap, so no edit text carries over from an earlier
        // dialog.
        View alertDialog = LayoutInflater.from(ResvActivity.this).inflate(R.layout.dialog_chang_resv_alert, null);
        etResvContent = (EditText) alertDialog.findViewById(R.id.resv_cotent);
        // Fills the field with the row's current summary, so the param value appears without its
        // "name:" part.
        etResvContent.setText(resv.getSummary());
        alertDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });

        alertDialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed text is checked and sent. Exactly 32 characters is accepted,
                // and 33 shows a toast and leaves the dialog open.
                if (etResvContent.getText().toString().trim().length() > 32) {
                    showToastFailure(ResvActivity.this, getString(R.string.resv_toomuch));
                } else {
                    // The key is sent with request id 2. The reply's type is matched against the
                    // same keys in receiverMessage to pick which row to update.
                    AmbaUtil.getInstance().sendRequest(2, etResvContent.getText().toString().trim(), key);
                }
            }
        });
        // The confirm button does not close the dialog; only a success reply does, in
        // receiverMessage. After an error the dialog stays open so the user can try again.
        showCustomDialog(alertDialog, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void receiverMessage(int msgID, final String msg) {
        // This fixed string is checked before the message is parsed, so a connection failure
        // closes the screen without the rval lookup.
        if ("amba_connect_failed".equals(msg)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        // Any nonzero rval is treated as a failure for every message id, and the method returns
        // before the id switch. The row and the Constant value are not changed.
        if (AnalysicResult.getRval(msg) != 0) {
            runOnUiThread(new Thread() {
                public void run() {
                    int position = mErrorInfo.getErrorPosition(AnalysicResult.getRval(msg));
                    showToastFailure(ResvActivity.this, mErrorInfo.getErrorReason(position));
                }
            });
            return;
        }
        // The switch runs only for replies whose rval is zero.
        int id = AnalysicResult.getMsgId(msg);
        switch (id) {
            case 2:
                // UI changes are posted with runOnUiThread because they touch views, the dialog
                // and the edit field.
                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        showToastSuccess(ResvActivity.this, getString(R.string.setting_success));
                        // The dialog is closed before the field is read. The read still works
                        // because etResvContent keeps its reference to the view.
                        dismissCustomDialog();
                        String input = etResvContent.getText().toString().trim();
                        // The reply's type names the key that was set, which selects the row. A
                        // type that matches no case changes nothing, although the success toast
                        // has already been shown.
                        switch (AnalysicResult.getType(msg)) {
                            case "resv":
                                resv1.setSummary(input);
                                // The new string is built from the row's current title and the old
                                // stored string, so the setting stays in the same form, either
                                // name/param or plain.
                                Constant.resv1 = getTitleAndSummary(resv1, Constant.resv1, input);
                                break;
                            case "resv1":
                                resv2.setSummary(input);
                                Constant.resv2 = getTitleAndSummary(resv2, Constant.resv2, input);
                                break;
                            case "resv2":
                                resv3.setSummary(input);
                                Constant.resv3 = getTitleAndSummary(resv3, Constant.resv3, input);
                                break;
                            case "resv3":
                                resv4.setSummary(input);
                                Constant.resv4 = getTitleAndSummary(resv4, Constant.resv4, input);
                                break;
                            case "resv4":
                                resv5.setSummary(input);
                                Constant.resv5 = getTitleAndSummary(resv5, Constant.resv5, input);
                                break;
                            case "resv5":
                                resv6.setSummary(input);
                                Constant.resv6 = getTitleAndSummary(resv6, Constant.resv6, input);
                                break;
                            case "resv6":
                                resv7.setSummary(input);
                                Constant.resv7 = getTitleAndSummary(resv7, Constant.resv7, input);
                                break;
                            case "resv7":
                                resv8.setSummary(input);
                                Constant.resv8 = getTitleAndSummary(resv8, Constant.resv8, input);
                                break;
                            case "resv8":
                                resv9.setSummary(input);
                                Constant.resv9 = getTitleAndSummary(resv9, Constant.resv9, input);
                                break;
                            case "resv9":
                                resv10.setSummary(input);
                                Constant.resv10 = getTitleAndSummary(resv10, Constant.resv10, input);
                                break;
                            case "resv10":
                                resv11.setSummary(input);
                                Constant.resv11 = getTitleAndSummary(resv11, Constant.resv11, input);
                                break;
                            case "resv11":
                                resv12.setSummary(input);
                                Constant.resv12 = getTitleAndSummary(resv12, Constant.resv12, input);
                                break;
                            case "resv12":
                                resv13.setSummary(input);
                                Constant.resv13 = getTitleAndSummary(resv13, Constant.resv13, input);
                                break;
                            case "resv13":
                                resv14.setSummary(input);
                                Constant.resv14 = getTitleAndSummary(resv14, Constant.resv14, input);
                                break;
                            case "resv14":
                                resv15.setSummary(input);
                                Constant.resv15 = getTitleAndSummary(resv15, Constant.resv15, input);
                                break;
                            case "resv15":
                                resv16.setSummary(input);
                                Constant.resv16 = getTitleAndSummary(resv16, Constant.resv16, input);
                                break;
                        }
                    }
                });
                break;
            case 7:
                // Notifications other than the two shutdown types are ignored and the screen stays
                // open.
                NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
                // The type is compared without regard to case, so "WIFI_SHUTDOWN" also closes the
                // screen.
                if ("disconnect_shutdown".equalsIgnoreCase(notificationJson.getType()) || "wifi_shutdown".equalsIgnoreCase(notificationJson.getType())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
                break;
        }
    }
}

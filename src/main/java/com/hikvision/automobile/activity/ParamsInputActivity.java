/*
 * Edits one text setting on the connected device. The calling intent names the setting, its title
 * and its current value, and the page picks input limits to match. On commit a check for that
 * setting runs before request 2 is sent with the text through AmbaUtil. Replies arrive through
 * receiverMessage and are moved onto the handler; a successful reply to request 2 returns the
 * setting and the new text to the caller with RESULT_OK and closes the page, and a connection
 * failure also closes it.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 输入型参数页面
 */
public class ParamsInputActivity extends BaseActivity implements AmbaListener, View.OnClickListener {
    private final String TAG = ParamsInputActivity.class.getSimpleName();
    public static final String PARAM_CAR_PLATE_NUM = "car_plate_num";
    public static final String PARAM_TRAIN_INFO = "train_info";
    private EditText etInput = null;
    private String param;

    private ErrorInfo mErrorInfo;
    /**
     * Built while the activity is constructed on the main thread, so the messages posted to it are
     * handled on that thread.
     */
    MyHandler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params_input);
        etInput = (EditText) findViewById(R.id.et_input);
        etInput.setText(getIntent().getStringExtra("setting_summary"));
        findViewById(R.id.btn_commit).setOnClickListener(this);
        initTitleBar(getIntent().getStringExtra("setting_title"));
        param = getIntent().getStringExtra("setting_param");
        //设置输入框规则
        setInputRules();
        //初始化错误信息
        mErrorInfo = new ErrorInfo(this);
        // Subscribes under TAG to message ID 2 only, the same ID the requests use; onDestroy
        // removes the listener by that key.
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(2);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    @Override
    protected void onDestroy() {
        AmbaUtil.getInstance().removeAmbaListener(TAG);
        super.onDestroy();
    }


    /**
     * 设置各输入框的使用规则
     */
    private void setInputRules() {
        // param comes from the intent and must not be null, since a switch on a null String throws
        // NullPointerException; names not listed keep the default input type and no length limit.
        switch (param) {
            case PARAM_CAR_PLATE_NUM:
                etInput.setHint(getString(R.string.car_plate_num_hint));
                // The filter stops typing after 7 characters, so the check in setCarPlateNum only
                // ever rejects shorter text.
                etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                break;
            case PARAM_TRAIN_INFO:
                etInput.setHint(getString(R.string.train_info_hint));
                etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                break;
            case "overspeed_alarm":
                etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "park_monitor_threshold":
                etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                break;
        }
    }

    /**
     * 发送和接受车牌号的请求
     */
    private void setCarPlateNum() {
        String content = etInput.getText().toString();
        // Exactly 7 characters are needed; the characters themselves are not checked.
        if (content.length() != 7) {
            showToastWarning(this, getString(R.string.car_plate_num_error));
        } else {
            showCustomProgressDialog(getString(R.string.set_param_loading));
            AmbaUtil.getInstance().sendRequest(2, content, PARAM_CAR_PLATE_NUM);
        }
    }

    private void setTrainInfo() {
        String content = etInput.getText().toString();
        // Needs 1 to 6 letters or digits, a slash, then three groups of 1 to 2 letters or digits
        // joined by hyphens; for example AB12/3-45-6 passes, while ABCDEFG/1-1-1 fails with 7
        // characters before the slash. The longest match is 6+1+2+1+2+1+2 = 15 characters, the
        // limit set in setInputRules.
        boolean isMatched = Pattern.matches("[a-zA-Z0-9]{1,6}/[a-zA-Z0-9]{1,2}-[a-zA-Z0-9]{1,2}-[a-zA-Z0-9]{1,2}", content);
        if(!isMatched) {
            showToastWarning(this, getString(R.string.train_info_num_error));
        } else {
            showCustomProgressDialog(getString(R.string.set_param_loading));
            AmbaUtil.getInstance().sendRequest(2, content, PARAM_TRAIN_INFO);
        }
    }

    /**
     * 如果超速阈值在0-255之间则发送请求，超出范围提示错误
     */
    private void setOverSpeedAlarm(){
        String content = etInput.getText().toString();
        int value;
        try {
            // Empty or non-numeric text, for example "12a", fails to parse and shows a failure
            // toast without sending anything.
            value = Integer.parseInt(content);
        } catch (NumberFormatException e) {
            showToastFailure(this, "");
            return;
        }
        // Accepts 0 to 255 inclusive, so for example 300 is refused; no progress dialog is shown
        // before this request is sent.
        if(value >= 0 && value <= 255){
            AmbaUtil.getInstance().sendRequest(2, content, "overspeed_alarm");
        }else{
            showToastFailure(this, "");
        }
    }

    private void setParkMonitorThreshold(){
        String content = etInput.getText().toString();
        // The text is sent as typed with no range check; the number keyboard set in setInputRules
        // is the only limit.
        AmbaUtil.getInstance().sendRequest(2, content, "park_monitor_threshold");

    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // Passes the reply ID and text to the handler, so the dialog and finish calls run on the
        // main thread.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                switch (param) {
                    case PARAM_CAR_PLATE_NUM:
                        setCarPlateNum();
                        break;
                    case PARAM_TRAIN_INFO:
                        setTrainInfo();
                        break;
                    case "overspeed_alarm":
                        setOverSpeedAlarm();
                        break;
                    case "park_monitor_threshold":
                        setParkMonitorThreshold();
                        break;
                    default:
                        break;

                }
                break;
        }
    }
    private static class MyHandler extends Handler {
        /**
         * The weak reference keeps a queued reply from holding the activity in memory; a reply
         * that arrives after the activity is gone does nothing.
         */
        private final WeakReference<ParamsInputActivity> mActivity;
        MyHandler(ParamsInputActivity activity) {
            mActivity = new WeakReference<ParamsInputActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ParamsInputActivity theActivity = mActivity.get();
            String msg = message.obj.toString();
            if (theActivity != null) {
                // The progress dialog is dismissed for every reply that reaches a live activity,
                // whatever the result.
                theActivity.dismissCustomDialog();
                if ("amba_connect_failed".equalsIgnoreCase(msg)) {
                    theActivity.finish();
                }else if (AnalysicResult.getRval(msg) == 0) {
                    switch (message.what) {
                        case 2:
                            Intent intent = new Intent();
                            intent.putExtra("setting_param", theActivity.param);
                            // The text as entered is returned as the new summary of the setting.
                            intent.putExtra("setting_summary", theActivity.etInput.getText().toString());
                            theActivity.setResult(RESULT_OK, intent);
                            theActivity.finish();
                            break;
                    }
                }
            }
        }

    }
}

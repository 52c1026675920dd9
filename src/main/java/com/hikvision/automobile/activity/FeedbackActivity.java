/*
 * Collects a feedback message and a phone number, checks both locally, then posts them to the
 * platform server and reports the outcome with toasts. onCreate wires a live remaining-characters
 * counter to the message box and routes the submit button to onClick. onClick runs the checks in
 * order and calls submitSuggest only when all pass. The HTTP callbacks dismiss the progress dialog
 * that submitSuggest opened, and a success also closes the activity.
 */
package com.hikvision.automobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.ErrorCodesUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TextWatcherWithMaxLength;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = FeedbackActivity.class.getSimpleName();

    /**
     * Holds the activity itself so the anonymous HTTP callback can pass a Context to
     * ErrorCodesUtil.
     */
    private Context mContext = null;
    private EditText suggest;
    private TextView suggestHint;
    private EditText phoneNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitleBar(getResources().getString(R.string.opinion_feedback));
        mContext = this;
        suggest = (EditText) findViewById(R.id.feedback_msg);
        suggestHint = (TextView) findViewById(R.id.tv_suggestion_hint_tag);

        phoneNum = (EditText) findViewById(R.id.feedback_phone);
        findViewById(R.id.feedback_submit).setOnClickListener(this);

        // The 200 here and the 200 in the hint below must stay equal, or the counter will disagree
        // with the length the watcher is built with. super.afterTextChanged runs first so the
        // watcher's own handling of the text comes before the count is read.
        suggest.addTextChangedListener(new TextWatcherWithMaxLength(suggest, 200) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Remaining characters are 200 minus the current length. For example, a
                // 37-character message shows 163.
                suggestHint.setText(getString(R.string.suggestion_fragment_suggestion_hint_tag_2,
                        200 - s.length()));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_submit:
                // The checks stop at the first failure. Empty message gives a warning, empty phone
                // gives a warning, and a phone that fails isMobileNum gives a failure toast. Each
                // break leaves the switch without submitting.
                String msg = suggest.getText().toString();
                if (StringUtil.isEmpty(msg)) {
                    showToastWarning(this, getString(R.string.feedback_msg_not_null));
                    break;
                }
                String phone = phoneNum.getText().toString();
                if (StringUtil.isEmpty(phone)) {
                    showToastWarning(this, getString(R.string.feedback_phone_null));
                    break;
                }
                if (!isMobileNum(phone)) {
                    showToastFailure(this, getString(R.string.feedback_phone_not_correct));
                    break;
                }
                submitSuggest(msg, phone);
                break;
        }
    }

    public boolean isMobileNum(String mobiles) {
        // The number must be exactly 11 digits: a prefix of 13, 15, 17 or 18, then one more prefix
        // digit, then 8 digits. After 15 the next character must be a digit other than 4. For
        // example, 13812345678 matches, while 15412345678 and 1381234567 (10 digits) do not.
        // matches() requires the whole string to fit, so spaces or a leading + fail.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    private void submitSuggest(String msg, String phone) {
        showCustomProgressDialog(getString(R.string.feedback_submitting));

        RequestParams params = new RequestParams();
        params.addBodyParameter("feedbackmsg", msg);
        params.addBodyParameter("phonenum", phone);
        // A new HttpUtils is built for each submission, with 6000 as its timeout in milliseconds.
        HttpUtils utils = new HttpUtils(6000);

        // The form fields feedbackmsg and phonenum are sent as POST body parameters to a path
        // under Constant.PLATFORM_SERVER_URL. The progress dialog opened above is dismissed in
        // both callbacks.
        utils.send(HttpRequest.HttpMethod.POST, Constant.PLATFORM_SERVER_URL + "app/feedback/report.go", params, new RequestCallBack() {
            @Override
            public void onSuccess(ResponseInfo responseInfo) {
                dismissCustomDialog();
                HikLog.infoLog(TAG, "feedback success");
                // Any response that reaches onSuccess is treated as a success. The status code is
                // mapped to a message only for the debug log, and the user always sees the fixed
                // success text before the activity finishes.
                String msg = ErrorCodesUtil.getErrorMsg(String.valueOf(responseInfo.statusCode), mContext);
                Log.d(TAG, "Feedback msg is : " + msg);
                showToastSuccess(FeedbackActivity.this, getString(R.string.feedback_submit_success));
                finish();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissCustomDialog();
                HikLog.errorLog(TAG, "feedback error,error code is " + error.getExceptionCode());
                String showMsg = ErrorCodesUtil.getErrorMsg(String.valueOf(error.getExceptionCode()), mContext);
                // The shown text is the generic failure string, a comma, and the message
                // ErrorCodesUtil maps from the exception code.
                showToastFailure(FeedbackActivity.this, getString(R.string.feedback_submit_failed) + "," + showMsg);
            }
        });
    }
}

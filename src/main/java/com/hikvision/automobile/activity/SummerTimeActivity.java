/*
 * Lets the user view and change the daylight-saving settings that are read and saved through
 * AmbaUtil. On creation it subscribes to replies 105 and 112 and sends request 105. The reply
 * comes into receiverMessage, goes through MyHandler, and setSummerTimeParams parses it into the
 * month, week, day, hour and minute fields and the labels. The three row dialogs seed their
 * pickers from those fields and write back the date strings, time strings and bias, and the commit
 * button sends all of them with the toggle state. A successful 112 reply shows a success toast and
 * closes the screen, and any non-zero result code shows a failure toast instead.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.HikLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SummerTimeActivity extends BaseActivity implements AmbaListener {
    private static final String TAG = SummerTimeActivity.class.getSimpleName();
    /**
     * The Handler is built while the activity is constructed on the main thread, so it binds to
     * the main looper and every UI update in handleMessage runs there, whatever thread calls
     * receiverMessage.
     */
    private final Handler myHandler = new MyHandler(this);
    private int enable;
    private String mEndDate;
    private int minute1;
    private int minute2;
    private String mEndTime;
    /**
     * Date strings have the form "m<month>.<week>.<day>", for example "m3.2.0", and time strings
     * have the form "<hour>:<minute>", both without zero padding.
     */
    private String mStartDate;
    private int hour1;
    private int hour2;
    private String mStartTime;
    /**
     * Fields ending in 1 describe the start of daylight saving and those ending in 2 describe its
     * end; they seed the pickers whenever a dialog opens.
     */
    private int month1;
    /**
     * The offset in minutes; the picker sets it in steps of 30, from 30 to 180.
     */
    private int bias;
    private int week1;
    private int day1;
    private int month2;
    private int week2;
    private int day2;
    private ToggleButton tbSummerEnable;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView tvBias;
    private ErrorInfo mErrorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summer_time);
        initTitleBar(getString(R.string.dst));
        tbSummerEnable = (ToggleButton) findViewById(R.id.tb_summer_enable);
        tvStartDate = (TextView) findViewById(R.id.tv_start_date);
        tvEndDate = (TextView) findViewById(R.id.tv_end_date);
        tvBias = (TextView) findViewById(R.id.tv_bias);
        // The listener is registered before request 105 is sent, so the reply has a listener to
        // reach.
        addSubscribeList();
        mErrorInfo = new ErrorInfo(this);

        // 105: query the current summer time settings
        AmbaUtil.getInstance().sendRequest(105, null,null);

        findViewById(R.id.rl_start_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(SummerTimeActivity.this).inflate(R.layout.dialog_ok_cancel_with_number_picker_multi, null);
                showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
                final NumberPicker numberPicker1 = (NumberPicker) view.findViewById(R.id.number_picker_1);
                final NumberPicker numberPicker2 = (NumberPicker) view.findViewById(R.id.number_picker_2);
                final NumberPicker numberPicker3 = (NumberPicker) view.findViewById(R.id.number_picker_3);
                final NumberPicker numberPicker4 = (NumberPicker) view.findViewById(R.id.number_picker_4);
                final NumberPicker numberPicker5 = (NumberPicker) view.findViewById(R.id.number_picker_5);

                // Picker values 1 to 12 stand for the months; because the displayed names are
                // indexed from the minimum value, value 1 shows "Jan".
                final String[] month = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sept","Oct","Nov","Dec"};
                numberPicker1.setDisplayedValues(month);
                numberPicker1.setMinValue(1);
                numberPicker1.setMaxValue(month.length);

                final String[] week = new String[]{"First","Second","Third","Fourth","Fifth"};
                numberPicker2.setDisplayedValues(week);
                numberPicker2.setMinValue(1);
                numberPicker2.setMaxValue(5);

                // Weekday values run from 0 to 6, with 0 shown as "Sun".
                final String[] day = new String[]{"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
                numberPicker3.setDisplayedValues(day);
                numberPicker3.setMinValue(0);
                numberPicker3.setMaxValue(6);

                // The minimum stays at the NumberPicker default of 0, which gives hours 0 to 23
                // and minutes 0 to 59.
                numberPicker4.setMaxValue(23);
                numberPicker5.setMaxValue(59);

                // The pickers open on the start values last loaded from the reply or last
                // confirmed in this dialog.
                numberPicker1.setValue(month1);
                numberPicker2.setValue(week1);
                numberPicker3.setValue(day1);
                numberPicker4.setValue(hour1);
                numberPicker5.setValue(minute1);

                view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });
                view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For March, second week, Sunday, 2:05 this builds "m3.2.0" and "2:5", the
                        // same form that setSummerTimeParams produces, so the commit request sends
                        // both kinds alike.
                        mStartDate = "m"+numberPicker1.getValue()+"."+numberPicker2.getValue()+"."+numberPicker3.getValue();
                        mStartTime = numberPicker4.getValue() + ":" + numberPicker5.getValue();
                        tvStartDate.setText(mStartDate + " "+ mStartTime);
                        dismissCustomDialog();
                    }
                });
            }
        });

        // Mirrors the start-date dialog but reads and writes the end fields (month2 and the rest)
        // and the end label.
        findViewById(R.id.rl_end_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(SummerTimeActivity.this).inflate(R.layout.dialog_ok_cancel_with_number_picker_multi, null);
                showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
                final NumberPicker numberPicker1 = (NumberPicker) view.findViewById(R.id.number_picker_1);
                final NumberPicker numberPicker2 = (NumberPicker) view.findViewById(R.id.number_picker_2);
                final NumberPicker numberPicker3 = (NumberPicker) view.findViewById(R.id.number_picker_3);
                final NumberPicker numberPicker4 = (NumberPicker) view.findViewById(R.id.number_picker_4);
                final NumberPicker numberPicker5 = (NumberPicker) view.findViewById(R.id.number_picker_5);

                final String[] month = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sept","Oct","Nov","Dec"};
                numberPicker1.setDisplayedValues(month);
                numberPicker1.setMinValue(1);
                numberPicker1.setMaxValue(month.length);

                final String[] week = new String[]{"First","Second","Third","Fourth","Fifth"};
                numberPicker2.setDisplayedValues(week);
                numberPicker2.setMinValue(1);
                numberPicker2.setMaxValue(5);

                final String[] day = new String[]{"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
                numberPicker3.setDisplayedValues(day);
                numberPicker3.setMinValue(0);
                numberPicker3.setMaxValue(6);

                numberPicker4.setMaxValue(23);
                numberPicker5.setMaxValue(59);

                numberPicker1.setValue(month2);
                numberPicker2.setValue(week2);
                numberPicker3.setValue(day2);
                numberPicker4.setValue(hour2);
                numberPicker5.setValue(minute2);

                view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });
                view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mEndDate = "m"+numberPicker1.getValue()+"."+numberPicker2.getValue()+"."+numberPicker3.getValue();
                        mEndTime = numberPicker4.getValue() + ":" + numberPicker5.getValue();
                        tvEndDate.setText(mEndDate + " "+ mEndTime);
                        dismissCustomDialog();
                    }
                });
            }
        });

        findViewById(R.id.rl_bias).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(SummerTimeActivity.this).inflate(R.layout.dialog_ok_cancel_with_number_picker, null);
                showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
                final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
                final String[] dst = new String[]{"30 minutes","60 minutes","90 minutes","120 minutes","150 minutes","180 minutes"};
                numberPicker.setDisplayedValues(dst);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(dst.length);
                // Maps minutes back to a picker position; for example, a bias of 90 gives value 3,
                // which shows "90 minutes".
                numberPicker.setValue(bias/30);
                view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCustomDialog();
                    }
                });
                view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picker value 2, shown as "60 minutes", gives a bias of 60.
                        bias = numberPicker.getValue()*30;
                        tvBias.setText(String.valueOf(bias));
                        dismissCustomDialog();
                    }
                });
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is read only at commit time, so flipping it on its own sends nothing
                // until this button is pressed.
                enable = tbSummerEnable.isChecked() ? 1 : 0;
                // The reply to this request comes back as 112, which MyHandler treats as saved on
                // success.
                AmbaUtil.getInstance().sendRequestForSummerTime(String.valueOf(enable),mStartDate,mStartTime,mEndDate,mEndTime,String.valueOf(bias));
            }
        });
    }

    private void addSubscribeList(){
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(105);
        subscribeList.add(112);
        // Only IDs 105 and 112 are delivered to receiverMessage, under this class's TAG.
        AmbaUtil.getInstance().registerAmbaListener(TAG,subscribeList,this);
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // Message.obtain reuses a pooled message; the ID goes in what and the raw JSON text in obj
        // for MyHandler to parse.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    /**
     * Fields are assigned in order, so a missing key or a bad number stops parsing at that point.
     * The exception is only logged, and every later field and label keeps its previous value.
     */
    private void setSummerTimeParams(JSONObject obj) {
        try {
            enable = Integer.parseInt(obj.getString("daylight_saving"));
            tbSummerEnable.setChecked(enable == 1);

            tvBias.setText(obj.getString("DST_Bias"));
            bias = Integer.parseInt(obj.getString("DST_Bias"));

            // The leading "m" is stripped and the rest is split on a literal dot (escaped because
            // split takes a regex); for example, "m3.2.0" gives month 3, week 2 and day 0.
            String startDate = obj.getString("start_date").replace("m", "");
            month1 = Integer.parseInt(startDate.split("\\.")[0]);
            week1 = Integer.parseInt(startDate.split("\\.")[1]);
            day1 = Integer.parseInt(startDate.split("\\.")[2]);
            String startTime = obj.getString("start_time").replace("m", "");
            hour1 = Integer.parseInt(startTime.split(":")[0]);
            minute1 = Integer.parseInt(startTime.split(":")[1]);
            // Rebuilt from the parsed numbers, so a commit without opening any dialog sends back
            // the loaded values in the same format.
            mStartDate = "m"+month1+"."+week1+"."+day1;
            mStartTime = hour1 + ":" + minute1;
            tvStartDate.setText(mStartDate + " "+ mStartTime);

            String endDate = obj.getString("end_date").replace("m", "");
            month2 = Integer.parseInt(endDate.split("\\.")[0]);
            week2 = Integer.parseInt(endDate.split("\\.")[1]);
            day2 = Integer.parseInt(endDate.split("\\.")[2]);
            String endTime = obj.getString("end_time").replace("m", "");
            hour2 = Integer.parseInt(endTime.split(":")[0]);
            minute2 = Integer.parseInt(endTime.split(":")[1]);
            mEndDate = "m"+month2+"."+week2+"."+day2;
            mEndTime = hour2 + ":" + minute2;
            tvEndDate.setText(mEndDate + " "+ mEndTime);

        } catch (Exception e) {
            HikLog.debugLog(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    private static class MyHandler extends Handler {
        /**
         * A weak reference stops pending messages from keeping a closed activity alive; once the
         * activity is collected, the message is dropped.
         */
        private final WeakReference<SummerTimeActivity> mActivity;
        MyHandler(SummerTimeActivity activity){
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message message) {
            SummerTimeActivity theActivity = mActivity.get();
            String msg = message.obj.toString();
            if(theActivity != null){
                // A result value of 0 means success; any other value is looked up in ErrorInfo and
                // shown as its reason.
                if (AnalysicResult.getRval(msg) == 0) {
                    switch (message.what) {
                        case 105:
                            JSONObject obj = JSON.parseObject(msg);
                            theActivity.setSummerTimeParams(obj);
                            break;
                        case 112:
                            theActivity.showToastSuccess(theActivity,theActivity.getString(R.string.setting_success));
                            // The screen closes only after the device confirms the save.
                            theActivity.finish();
                            break;
                        default:
                            break;
                    }
                } else {
                    int errorPosition = theActivity.mErrorInfo.getErrorPosition(AnalysicResult.getRval(msg));
                    theActivity.showToastFailure(theActivity,theActivity.mErrorInfo.getErrorReason(errorPosition));
                }
            }
        }
    }
}

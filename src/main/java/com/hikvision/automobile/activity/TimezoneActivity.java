/*
 * Shows fixed GMT offsets in a single-choice list; a tap opens a progress dialog with a 15-second
 * timeout and asks AmbaUtil to set that zone. onCreate subscribes under TAG to replies with id
 * 114, and onDestroy unsubscribes with the same key. Each reply reaches receiverMessage, is
 * wrapped in a Message and handled by MyHandler on the main thread. The handler closes the dialog,
 * then either toasts success and finishes, or toasts the error reason mapped by ErrorInfo.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

/**
 * List of time zones as GMT offsets. Picking one sends it to the device (114); the reply shows a
 * toast, and on success the screen closes.
 */
public class TimezoneActivity extends BaseActivity implements AmbaListener {
    private static final String TAG = TimezoneActivity.class.getSimpleName();
    /**
     * Includes half- and quarter-hour zones; the string at the tapped position is sent unchanged,
     * so this order only sets the display order.
     */
    private static final String[] TIME_ZONES = {
            "GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:30", "GMT-09:00", "GMT-08:00",
            "GMT-07:00", "GMT-06:00", "GMT-05:00", "GMT-04:00", "GMT-03:30", "GMT-03:00",
            "GMT-02:00", "GMT-01:00", "GMT+00:00", "GMT+01:00", "GMT+02:00", "GMT+03:00",
            "GMT+03:30", "GMT+04:00", "GMT+04:30", "GMT+05:00", "GMT+05:30", "GMT+05:45",
            "GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00", "GMT+08:45", "GMT+09:00",
            "GMT+09:30", "GMT+10:00", "GMT+10:30", "GMT+11:00", "GMT+12:00", "GMT+12:45",
            "GMT+13:00", "GMT+14:00"};
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there; it holds the activity only through a weak reference.
     */
    private final Handler myHandler = new MyHandler(this);
    private ErrorInfo mErrorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone);
        initTitleBar(getString(R.string.timezone_title));
        mErrorInfo = new ErrorInfo(this);

        ListView lvTimezone = (ListView) findViewById(R.id.lv_timezone);
        lvTimezone.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, TIME_ZONES));
        lvTimezone.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvTimezone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HikLog.debugLog(TAG, "set time zone " + TIME_ZONES[position]);
                // Replaces any dialog already up; if no reply arrives within 15000 ms the dialog
                // closes itself and shows the setting-failure text as a toast. A reply arriving
                // later still runs the handler below.
                showCustomProgressDialog(getString(R.string.set_param_loading), 15000, false,
                        getString(R.string.setting_failure));
                AmbaUtil.getInstance().sendRequestForTimezone(TIME_ZONES[position]);
            }
        });

        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(114);
        // Subscribes to id 114 only, keyed by TAG.
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    @Override
    protected void onDestroy() {
        AmbaUtil.getInstance().removeAmbaListener(TAG);
        super.onDestroy();
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        // The id and raw reply text are passed to the handler, so the reply is processed on the
        // handler's thread rather than the caller's.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    private static class MyHandler extends Handler {
        private final WeakReference<TimezoneActivity> mActivity;

        MyHandler(TimezoneActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            TimezoneActivity theActivity = mActivity.get();
            // Drops replies once the activity has been collected, and any id other than 114.
            if (theActivity == null || message.what != 114) {
                return;
            }
            String msg = message.obj == null ? "" : message.obj.toString();
            theActivity.dismissCustomDialog();
            // An rval of 0 means success; any other value is turned into a position and then a
            // reason text by ErrorInfo.
            int rval = AnalysicResult.getRval(msg);
            if (rval == 0) {
                theActivity.showToastSuccess(theActivity, theActivity.getString(R.string.setting_success));
                // Closing only on success keeps the list open for another try after a failure.
                theActivity.finish();
            } else {
                int errorPosition = theActivity.mErrorInfo.getErrorPosition(rval);
                theActivity.showToastFailure(theActivity, theActivity.mErrorInfo.getErrorReason(errorPosition));
            }
        }
    }
}

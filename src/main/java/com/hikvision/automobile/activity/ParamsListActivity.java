/*
 * Shows the choices for one setting as a single-select list and applies the one picked. The intent
 * supplies matching arrays of labels to show and values to send, the current label and the setting
 * name; the current label is marked when the page opens and taps move the mark. Commit saves
 * play_buffer locally and returns it, returns platform_type and 4g_type at once, and sends request
 * 2 to the device for any other setting. The handler then returns the chosen label on success, or
 * closes the page on a connection failure or a shutdown notification.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.ParamListAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.model.OptionsModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.PreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 档位型参数选择列表
 */
public class ParamsListActivity extends BaseActivity implements AmbaListener, View.OnClickListener {
    private final String TAG = ParamsListActivity.class.getSimpleName();
    private String param;
    /**
     * Labels for the list; optionsToRequest holds the value to send for the same index, so the two
     * arrays must line up entry by entry.
     */
    private CharSequence[] optionsToShow;
    private CharSequence[] optionsToRequest;
    /**
     * Index into both arrays. It stays 0 when no label matches the current summary, so a commit
     * without a tap applies the first option.
     */
    private int chosenPosition;
    private ErrorInfo mErrorInfo;
    private List<OptionsModel> optionList = new ArrayList<>();

    private final Handler myHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_params_list);
        ListView mList = (ListView) findViewById(R.id.param_list);
        Bundle bundle;
        bundle = getIntent().getExtras();
        optionsToShow = bundle.getCharSequenceArray("setting_options");
        optionsToRequest = bundle.getCharSequenceArray("setting_options_request");
        String chosenStr = bundle.getString("setting_summary");
        param = bundle.getString("setting_param");
        initTitleBar(bundle.getString("setting_title"));
        findViewById(R.id.btn_commit).setOnClickListener(this);
        // Without labels, no list items, adapter, click listener or subscription are set up.
        if (optionsToShow != null) {
            for (CharSequence mEntry : optionsToShow) {
                optionList.add(new OptionsModel(mEntry));
            }

            //根据情况检查当前选项
            for (int i = 0; i < optionList.size(); i++) {
                // Only the first label equal to the current summary is marked.
                if (optionList.get(i).getOptionName().equals(chosenStr)) {
                    chosenPosition = i;
                    optionList.get(i).setStatus(true);
                    break;
                }
            }

            final ParamListAdapter mAdapter = new ParamListAdapter(this, optionList);
            mList.setAdapter(mAdapter);
            //处理列表项点击事件
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The old choice is unmarked before the new one is marked, so only one item
                    // shows as chosen.
                    optionList.get(chosenPosition).setStatus(false);
                    optionList.get(position).setStatus(true);
                    mAdapter.notifyDataSetChanged();
                    chosenPosition = position;
                }
            });
            addSubscribeList();
            mErrorInfo = new ErrorInfo(this);
        }

    }

    /**
     * 向AmbaUtil里面注册监听的消息
     */
    private void addSubscribeList(){
        List<Integer> subscribeList = new ArrayList<>();
        // IDs 9, 2 and 7 are subscribed; the handler acts on 7 and 2, and a reply with any of them
        // dismisses the progress dialog.
        subscribeList.add(9);
        subscribeList.add(2);
        subscribeList.add(7);
        AmbaUtil.getInstance().registerAmbaListener(TAG, subscribeList, this);
    }

    @Override
    protected void onDestroy() {
        AmbaUtil.getInstance().removeAmbaListener(TAG);
        super.onDestroy();
    }

    /**
     * 发送参数设置请求
     */
    private void setSingleParamRequest() {
        showCustomProgressDialog(getString(R.string.set_param_loading));
        // Sends the request value at the chosen index, not the label that is shown.
        AmbaUtil.getInstance().sendRequest(2, optionsToRequest[chosenPosition].toString(), param);
    }

    @Override
    public void receiverMessage(int msgID, String msg) {
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // play_buffer is kept only in local preferences and is not sent to the device; the
                // stored value is the request value, while the caller gets the shown label.
                if(param.equalsIgnoreCase("play_buffer")){
                    PreferencesUtils.putString(this, "play_buffer", optionsToRequest[chosenPosition].toString());
                    Intent intent = new Intent();
                    intent.putExtra("setting_summary", optionsToShow[chosenPosition]);
                    intent.putExtra("setting_param", param);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }else if(param.equalsIgnoreCase("platform_type")){
                    Intent intent = new Intent();
                    intent.putExtra("setting_summary", optionsToShow[chosenPosition]);
                    intent.putExtra("setting_param", param);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }else if(param.equalsIgnoreCase("4g_type")){
                    Intent intent = new Intent();
                    intent.putExtra("setting_summary", optionsToShow[chosenPosition]);
                    intent.putExtra("setting_param", param);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }else {
                    // Every other setting goes to the device, and the page stays open until the
                    // reply arrives.
                    setSingleParamRequest();
                    break;
                }
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<ParamsListActivity> mActivity;
        MyHandler(ParamsListActivity activity) {
            mActivity = new WeakReference<ParamsListActivity>(activity);
        }
        @Override
        public void handleMessage(Message message) {
            ParamsListActivity theActivity = mActivity.get();
            String msg = message.obj.toString();
             if (theActivity != null) {
                theActivity.dismissCustomDialog();
                // A connection failure closes the page without setting a result.
                if ("amba_connect_failed".equalsIgnoreCase(msg)) {
                    theActivity.finish();
                }else if (AnalysicResult.getRval(msg) == 0) {
                   switch (message.what) {
                        case 7:
                            NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
                            // Closes the page when the device reports a disconnect shutdown or a
                            // Wi-Fi shutdown.
                            if ("disconnect_shutdown".equalsIgnoreCase(notificationJson.getType())
                                    || "wifi_shutdown".equalsIgnoreCase(notificationJson.getType())) {
                                theActivity.finish();
                            }
                            break;
                        case 2:
                            Intent intent = new Intent();
                            // The label at chosenPosition is read when the reply arrives and
                            // returned together with the setting name.
                            intent.putExtra("setting_summary", theActivity.optionsToShow[theActivity.chosenPosition]);
                            intent.putExtra("setting_param", theActivity.param);
                            theActivity.setResult(RESULT_OK, intent);
                            theActivity.finish();
                            break;
                    }
               }
            }
        }
    }

}

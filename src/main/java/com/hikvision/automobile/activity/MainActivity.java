/*
 * Runs the app's three-page main screen (camera, album and me pages) and drives the session with
 * the camera device over its Wi-Fi. Device replies come in through receiverMessage, which posts
 * them to MyHandler so they are handled on the main thread. handleMessage walks a fixed chain of
 * requests: start session (257), active status (1556), device info (11), file list (1280), SD info
 * (100) and all params (3). Each success sends the next request, and the last step closes the
 * progress dialog. Wi-Fi and device events are passed to every fragment held by MainPagerAdapter,
 * and MyMainReceiver handles finished downloads and red-dot alerts on the me tab. The firmware
 * name, version and language are kept in three fields and mirrored to the "deviceInfo" preferences
 * file, MyApplication and FirmWareUtil.
 */
package com.hikvision.automobile.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hikvision.automobile.MyApplication;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.customview.NoScrollViewPager;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.fragment.CameraFragment;
import com.hikvision.automobile.fragment.MeFragment;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.listener.BackHandlerHelper;
import com.hikvision.automobile.listener.NetStateMonitor;
import com.hikvision.automobile.model.GetAllParamsJson;
import com.hikvision.automobile.model.GetDeviceInfoJson;
import com.hikvision.automobile.model.GetSDInfoJson;
import com.hikvision.automobile.model.GetTokenNumberJson;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.FirmWareUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.umeng.analytics.MobclickAgent;

import easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listens to three sources: the AmbaUtil client as AmbaListener, FirmWareUtil downloads (only
 * while resumed, see onResume and onPause), and EasyPermissions results.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AmbaListener, FirmWareUtil.DownloadListener,
        EasyPermissions.PermissionCallbacks {

    //region Properties

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so the value set by the latest active-status (1556) reply outlives this activity
     * instance and can be read from elsewhere. It is true when the device reports "Activated" or
     * when that request returns a nonzero rval.
     */
    public static boolean DEVICE_ACTIVATED = false;
    /**
     * Local message id posted 2 s after joining the device Wi-Fi. It goes through the same switch
     * as device message ids, so it must differ from every id in addSubscribeList; 1000 is not
     * among them.
     */
    private static final int MSG_WIFI_CONNECTED = 1000;
    private TabLayout tlBottomBar;
    private NoScrollViewPager vpMain;
    /**
     * Request code passed to startActivityForResult when the nonactivated-device dialog opens the
     * Wi-Fi settings input screen.
     */
    private final int REQUEST_CODE_SET_MULTI_INPUT_PARAM = 400;

    /**
     * Counts consecutive failed start-session (257) sends. Any 257 reply resets it, and so does
     * the retry button in the connect-failed dialog.
     */
    private int mSendCount;
    private MyMainReceiver mReceiverDownload;
    private DownloadManager mDownloadManager;
    /**
     * While true, the next onWifiConnected or onWifiDisconnected call only clears the flag and
     * returns. checkDeviceTime sets it again after each date_time status, and the
     * wifi_connect_success broadcast clears it before calling onWifiConnected.
     */
    private boolean mIsFirstReceiver = true;
    private ErrorInfo mErrorInfo;

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 means the first press
     * is always treated as outside the 2 s window.
     */
    private long mExitTime = 0;

    /**
     * Start empty, are replaced from preferences in onCreate, and are overwritten when a
     * device-info reply arrives.
     */
    private String mFirmName = "", mFirmVersion = "", mFirmLanguage = "";

    //endregion

    //region Base Override Method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HikLog.debugLog(TAG, "MainActivity onCreate");
        super.onCreate(savedInstanceState);
        // Drops the saved fragment state so the FragmentManager does not bring back old fragment
        // instances. The adapter below works with newly created fragments, and restored copies
        // would not be the objects this activity calls into.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        setContentView(R.layout.activity_main);
        tlBottomBar = (TabLayout) findViewById(R.id.tab_layout);
        vpMain = (NoScrollViewPager) findViewById(R.id.viewPager);
        final MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // The order fixes the page positions: 0 camera, 1 album, 2 me. Code below casts getItem(0)
        // to CameraFragment and getItem(2) to MeFragment, and treats getCurrentItem() == 1 as the
        // album page, so the order must not change.
        pagerAdapter.setFragments(new CameraFragment(), new AlbumFragment(), new MeFragment());
        vpMain.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page alive whichever page is shown.
        vpMain.setOffscreenPageLimit(2);
        tlBottomBar.setTabMode(TabLayout.MODE_FIXED);
        tlBottomBar.setupWithViewPager(vpMain);

        int tabCount = tlBottomBar.getTabCount();
        int index;
        // One custom tab layout per page. Its length must be at least the tab count, or
        // views[index] throws ArrayIndexOutOfBoundsException.
        int[] views = {R.layout.tabbar_1, R.layout.tabbar_2, R.layout.tabbar_3};
        for (index = 0; index < tabCount; index++) {
            TabLayout.Tab tab = tlBottomBar.getTabAt(index);
            if (tab != null) {
                tab.setCustomView(views[index]);
            }
        }
        // Marks only the first tab's custom view as selected, so the tab look matches page 0 when
        // the screen first opens.
        for (index = 0; index < tabCount; index++) {
            TabLayout.Tab tab = tlBottomBar.getTabAt(index);
            if (tab != null && tab.getCustomView() != null) {
                if(index == 0) {
                    tab.getCustomView().setSelected(true);
                } else {
                    tab.getCustomView().setSelected(false);
                }
            }
        }

        vpMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page other than the camera page stops the camera preview. getItem returns
                // the stored instance rather than a new one, so the cast reaches the live
                // CameraFragment.
                if (position != 0) {
                    CameraFragment cameraFragment = (CameraFragment) pagerAdapter.getItem(0);
                    cameraFragment.stopPlay();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The listener is registered before initClient is called below, so this activity is
        // already subscribed when replies start arriving.
        addSubscribeList();

        // Loads the last saved firmware info so MyApplication has values before the device
        // answers.
        getDeviceInfoFromSP();

        // Starts the client here only if the phone is already on the device Wi-Fi and the client
        // is not already running. Otherwise the connection begins later through onWifiConnected.
        if (NetworkUtil.isDeviceWifiAvailable(this) && NetworkUtil.isDeviceWifiConnected(this) && !AmbaUtil.getInstance().isClientEnable()) {
            showCustomProgressDialog(getString(R.string.connect_to_device));
            HikLog.debugLog(TAG, "onCreate initClient");
            AmbaUtil.getInstance().initClient(this);
        }

        // Each time the network comes up, FirmWareUtil is asked to look for new firmware.
        NetStateMonitor.getInstance().register(new NetStateMonitor.NetStatusListener() {
            @Override
            public void onConnected() {
                updateDevice();
            }

            @Override
            public void onDisConnected() {
            }
        });

        // Besides DownloadManager completion, four app-level action strings are handled in
        // MyMainReceiver. The string values must match the senders exactly.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction("download_begin");
        intentFilter.addAction("video_captured");
        intentFilter.addAction("downloading_max");
        intentFilter.addAction("wifi_connect_success");
        if (mReceiverDownload == null) {
            mReceiverDownload = new MyMainReceiver();
        }
        // Must be assigned before the receiver is registered, because onReceive queries
        // mDownloadManager for every completed download.
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(mReceiverDownload, intentFilter);
        mErrorInfo = new ErrorInfo(this);

        // Uses request code 5, which onPermissionsGranted and onPermissionsDenied handle.
        checkPermissionsForUmeng();
    }

    /**
     * Asks for READ_PHONE_STATE only when it is not already held. The request uses code 5, and the
     * string resource shown explains the request.
     */
    private void checkPermissionsForUmeng(){
        String[] netPermissions = {android.Manifest.permission.READ_PHONE_STATE};
        if (!EasyPermissions.hasPermissions(this, netPermissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_phone_state_denied), 5, netPermissions);
        }
    }

    /**
     * Tab index 2 and adapter position 2 are both the me page. The tab's custom view must contain
     * iv_red_dot, because the result of findViewById is used without a null check. The fragment is
     * also told to show its own dot.
     */
    public void showRedDotOnMe() {
        TabLayout.Tab tab = tlBottomBar.getTabAt(2);
        if (tab != null && tab.getCustomView() != null) {
            View redDotView = tab.getCustomView().findViewById(R.id.iv_red_dot);
            redDotView.setVisibility(View.VISIBLE);
        }
        MeFragment meFragment = (MeFragment) ((MainPagerAdapter) vpMain.getAdapter()).getItem(2);
        if (meFragment != null) {
            meFragment.showRedDotOnMe();
        }
    }

    /**
     * Reverse of showRedDotOnMe: hides the dot on the tab with GONE and in MeFragment.
     */
    public void hideRedDotOnMe() {
        TabLayout.Tab tab = tlBottomBar.getTabAt(2);
        if (tab != null && tab.getCustomView() != null) {
            View redDotView = tab.getCustomView().findViewById(R.id.iv_red_dot);
            redDotView.setVisibility(View.GONE);
        }
        MeFragment meFragment = (MeFragment) ((MainPagerAdapter) vpMain.getAdapter()).getItem(2);
        if (meFragment != null) {
            meFragment.hideRedDotOnMe();
        }
    }

    @Override
    protected void onStart() {
        HikLog.debugLog(TAG, "MainActivity onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The download listener is set in onResume and cleared here, so onDownloadSuccess and
        // onDownloadFailure reach this activity only while it is in the foreground.
        FirmWareUtil.getInstance(this).setDownloadListener(null);
    }

    @Override
    protected void onStop() {
        HikLog.debugLog(TAG, "MainActivity onStop()");
        super.onStop();
    }

    /**
     * Left empty, so nothing is written for the persistable variant.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    /**
     * Left empty and super is not called, so no view or fragment state goes into outState.
     * Together with the removal in onCreate, every recreation starts from new fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The "line" divider and the tab bar are always shown or hidden together.
     */
    public void showTabLayout() {
        findViewById(R.id.line).setVisibility(View.VISIBLE);
        tlBottomBar.setVisibility(View.VISIBLE);
    }

    public void hideTabLayout() {
        findViewById(R.id.line).setVisibility(View.GONE);
        tlBottomBar.setVisibility(View.GONE);
    }

    /**
     * Used by the handler to tell whether the album page (position 1) is showing when SD info
     * arrives.
     */
    public int getCurrentItem() {
        return vpMain.getCurrentItem();
    }

    /**
     * Message ids this activity subscribes to under its simple class name. Each id except -9 and
     * -10 has a case in handleMessage; those two fall to the default branch.
     */
    private void addSubscribeList() {
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(257);  // start session
        subscribeList.add(11);   // device info
        subscribeList.add(1);    // app status
        subscribeList.add(-9);
        subscribeList.add(1280); // file list
        subscribeList.add(7);    // notification
        subscribeList.add(-10);
        subscribeList.add(100);  // sd card info
        subscribeList.add(3);    // all params
        subscribeList.add(1556); // active status
        AmbaUtil.getInstance().registerAmbaListener(MainActivity.class.getSimpleName(), subscribeList, this);
    }

    @Override
    protected void onResume() {
        HikLog.debugLog(TAG, "MainActivity onResume");
        super.onResume();
        registerWifiReceiver(null,null);
        FirmWareUtil.getInstance(this).setDownloadListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Flow: skip the first callback after the flag is set, act only when the supplicant state is
     * COMPLETED, then strip quotes from the SSID. If the SSID belongs to the device, the handler
     * is told to start the client 2 s later.
     */
    @Override
    public void onWifiConnected() {
        HikLog.infoLog(TAG, "onWifiConnected");
        if (mIsFirstReceiver) {
            mIsFirstReceiver = false;
            return;
        }
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo curConnection = manager.getConnectionInfo();
        if(curConnection.getSupplicantState() == SupplicantState.COMPLETED) {

            String currentSsid = curConnection.getSSID();
            // Android reports SSIDs in double quotes, so "\"MyCam\"" becomes MyCam before the
            // device-SSID check and before it is saved as last_wifi.
            currentSsid = currentSsid.replace("\"", "");

            if(NetworkUtil.isDeviceWifiSSID(currentSsid)) {
                Constant.hasConnectedOnce = true;
                PreferencesUtils.putString(this, "last_wifi", currentSsid);
                // The progress dialog lasts up to 30 s. The chain normally closes it at the
                // all-params (3) step.
                showCustomProgressDialog(getString(R.string.connect_to_device), 30 * 1000);

                // The 2 s delay gives the new Wi-Fi link time to settle before MSG_WIFI_CONNECTED
                // runs initClient.
                myHandler.sendEmptyMessageDelayed(MSG_WIFI_CONNECTED, 2 * 1000);
            }
        }
    }

    /**
     * Stops the client and passes the Wi-Fi loss to every fragment in the adapter, skipping null
     * entries.
     */
    @Override
    public void onWifiDisconnected() {
        HikLog.infoLog(TAG, "onWifiDisconnected");
        if (mIsFirstReceiver) {
            mIsFirstReceiver = false;
            return;
        }

        AmbaUtil.getInstance().stopClient();
        int count = vpMain.getAdapter().getCount();
        for (int i = 0; i < count; i ++) {
            BaseFragment fragment = ((MainPagerAdapter) vpMain.getAdapter()).getItem(i);
            if (fragment != null) {
                fragment.onWifiDisconnected();
            }
        }
    }

    /**
     * Same as onWifiDisconnected, but not gated by mIsFirstReceiver, and it calls
     * onDeviceDisconnected on each fragment.
     */
    @Override
    public void onDeviceDisconnected() {
        AmbaUtil.getInstance().stopClient();
        int count = vpMain.getAdapter().getCount();
        for (int i = 0; i < count; i ++) {
            BaseFragment fragment = ((MainPagerAdapter) vpMain.getAdapter()).getItem(i);
            if (fragment != null) {
                fragment.onDeviceDisconnected();
            }
        }
    }

    //点击两次后退按钮，退出应用
    @Override
    public void onBackPressed() {
        // Fragments get the back press first; the exit logic runs only if none of them handled it.
        boolean handled = BackHandlerHelper.handleBackPress(this);
        if (!handled) {
            // Example: a press at t=10000 shows the toast and stores 10000. A press at t=11500 is
            // within 2000 ms and exits. A press at t=12500 instead shows the toast again.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                HikLog.debugLog(TAG, "KEYCODE_BACK 2");
                showToastWarning(this, getString(R.string.click_exit_app));
                mExitTime = System.currentTimeMillis();
            } else {
                HikLog.debugLog(TAG, "KEYCODE_BACK 3");
                //断开wifi，并清空消息池中的消息
                WifiManagerHelper.getInstance().disableCurrentNetwork();
                // Clears the client, finishes, lets the analytics library flush before the process
                // dies, then System.exit(0) ends the whole process.
                AmbaUtil.getInstance().clearAll();
                finish();
                MobclickAgent.onKillProcess(getApplicationContext());
                System.exit(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        HikLog.debugLog(TAG, "MainActivity onDestroy()");
        // Cleanup order: clear the client, drop every NetStateMonitor listener (not just this
        // activity's), unregister the receiver, then persist the firmware info.
        AmbaUtil.getInstance().clearAll();
        NetStateMonitor.getInstance().unregisterAll();
        unregisterReceiver(mReceiverDownload);
        saveDeviceInfoToSP();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Cancel in the connect-failed dialog tears down the connection.
            case R.id.dialog_cancel:
                sendDisconnectMsg();
                dismissCustomDialog();
                break;
            // Retry resets mSendCount so the send-failure ladder in MyHandler starts from zero,
            // then restarts the client init thread.
            case R.id.dialog_confirm:
                dismissCustomDialog();
                mSendCount = 0;
                AmbaUtil.getInstance().restartInitThread(this);
                showCustomProgressDialog(getString(R.string.connect_to_device));
                break;
            default:
                break;
        }
    }

    //向 Handler 发消息
    @Override
    public void receiverMessage(int msgID, String msg) {
        // receiverMessage may be called off the main thread. Wrapping the reply in a Message hands
        // it to myHandler, which runs handleMessage on the thread that built this activity.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    /**
     * The no-arg Handler constructor binds to the looper of the thread that creates the activity
     * object.
     */
    private final Handler myHandler = new MyHandler(this);

    //endregion

    //region local method

    public void showConnectFailedDialog() {
        // Its two buttons are routed to this activity's onClick: dialog_cancel disconnects and
        // dialog_confirm retries.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        TextView title = (TextView) v.findViewById(R.id.confirm_title);
        title.setText(R.string.dialog_title_alert);
        TextView tv = (TextView) v.findViewById(R.id.confirm_content);
        tv.setText(R.string.connect_failed);
        v.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        v.findViewById(R.id.dialog_confirm).setOnClickListener(this);
        showCustomDialog(v, R.style.CustomDialog, null, null, null, false);
    }

    /**
     * Stops the client, tells every fragment that Wi-Fi is gone, and broadcasts
     * "disconnect_shutdown" so other listeners in the app react too.
     */
    private void sendDisconnectMsg() {
        HikLog.debugLog(TAG, "send disconnect msg");
        AmbaUtil.getInstance().stopClient();
        int count = vpMain.getAdapter().getCount();
        for (int i = 0; i < count; i ++) {
            BaseFragment fragment = ((MainPagerAdapter) vpMain.getAdapter()).getItem(i);
            if (fragment != null) {
                fragment.onWifiDisconnected();
            }
        }
        Intent intent = new Intent();
        intent.setAction("disconnect_shutdown");
        sendBroadcast(intent);
    }

    /**
     * Static and holding only a WeakReference, so queued or delayed messages such as
     * MSG_WIFI_CONNECTED do not keep a finished activity alive. Messages that arrive after it is
     * collected are dropped.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        MyHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            final MainActivity theActivity = mActivity.get();
            int msgID = message.what;
            String msg;
            // A null payload becomes "", so the string comparisons below never hit a null.
            if (message.obj == null) {
                msg = "";
            } else {
                msg = message.obj.toString();
            }
            if (theActivity == null) {
                return;
            }
            // The progress dialog is dismissed only when the inherited timer field is set; the
            // failure dialog is shown either way.
            if ("amba_connect_failed".equals(msg)) {
                HikLog.errorLog(TAG, "connect failed");
                if (theActivity.timer != null) {
                    theActivity.dismissCustomDialog();
                }
                theActivity.showConnectFailedDialog();
            } else if ("amba_send_failed".equalsIgnoreCase(msg)) {
                // Only start-session sends are retried, and only while the activity is not
                // finishing. Trace: failures 1 and 2 resend 257, failure 3 restarts the init
                // thread, failures 4 and 5 resend, and failure 6 shows the failure dialog.
                if (msgID == 257 && !theActivity.isFinishing()) {
                    theActivity.mSendCount ++;
                    HikLog.errorLog(TAG, "receiver send failed count is " + theActivity.mSendCount);
                    if (theActivity.mSendCount == 3) {
                        AmbaUtil.getInstance().restartInitThread(theActivity);
                    } else if (theActivity.mSendCount > 5) {
                        HikLog.errorLog(TAG, "send failed time max than 5");
                        theActivity.showConnectFailedDialog();
                        if (theActivity.timer != null) {
                            theActivity.dismissCustomDialog();
                        }
                    } else {
                        AmbaUtil.getInstance().sendRequest(0, 257, null, null);
                    }
                }
            } else {
                // rval 0 means success in every case below; any other value goes to an error path.
                int result = AnalysicResult.getRval(msg);
                switch (msgID){
                    case 257: // start session
                        // Any reply to start session, even an error, resets the failure ladder.
                        theActivity.mSendCount = 0;
                        if (result != 0) {
                            HikLog.errorLog(TAG, "start session error:" + result);
                            theActivity.showConnectFailedDialog();
                        } else {
                            GetTokenNumberJson tokenInfo = JSON.parseObject(msg, GetTokenNumberJson.class);
                            int tokenNumber = tokenInfo.getParam();
                            HikLog.debugLog(TAG, "tokenNumber：" + tokenNumber);

                            String version = JSON.parseObject(msg, GetTokenNumberJson.class).getVersion();
                            HikLog.debugLog(TAG, "version: " + version);

                            // The protocol version is kept only when the reply carries a real
                            // value; empty strings or the literal text "null" leave the previous
                            // value.
                            if(!StringUtil.isEmpty(version) && !version.equalsIgnoreCase("null")) {
                                Constant.PROTOCOL_VERSION = version;
                            }

                            AmbaUtil.getInstance().setTokenNumber(tokenNumber);
                            AmbaUtil.getInstance().clearBeatTime();

                            // The flag lets the device-info (11) reply be handled. Active status
                            // (1556) is requested next, and its reply decides whether to ask for
                            // device info.
                            Constant.GET_DEVICE_INFO_ON_START = true;
                            AmbaUtil.getInstance().sendRequest(1556, null, "dev_active_status");
                            AmbaUtil.getInstance().startHeartBeat();
                        }
                        break;
                    case 11: // device info
                        // Device-info replies are ignored until a successful session start has set
                        // GET_DEVICE_INFO_ON_START.
                        if(Constant.GET_DEVICE_INFO_ON_START) {
                            if (result != 0) {
                                theActivity.showAmbaErrorToast(msg);
                            } else {
                                // The file-list request (1280) goes out before this reply is
                                // parsed, moving the chain forward.
                                AmbaUtil.getInstance().sendRequest(1280, null, null);
                                GetDeviceInfoJson DeviceResultJson = JSON.parseObject(msg, GetDeviceInfoJson.class);
                                theActivity.mFirmName = DeviceResultJson.getCamera_type();
                                theActivity.mFirmVersion = DeviceResultJson.getFirm_ver();
                                String serialNum = DeviceResultJson.getSerial_num();
                                theActivity.mFirmLanguage = DeviceResultJson.getLanguage();

                                // Language falls back to "CN" when either the serial number or the
                                // reported language is empty.
                                if(StringUtil.isEmpty(serialNum) || StringUtil.isEmpty(theActivity.mFirmLanguage)) {
                                    theActivity.mFirmLanguage = "CN";
                                }

                                // Example: serial "641378400" parses into the range 641378304 to
                                // 641378473, so the language becomes "EN". A non-numeric or null
                                // serial throws, is logged, and leaves the language unchanged.
                                try {
                                    long serial = Long.parseLong(serialNum);
                                    if (serial >= 641378304L && serial <= 641378473L) {
                                        theActivity.mFirmLanguage = "EN";
                                    }
                                } catch (Exception e) {
                                    HikLog.debugLog(TAG, "serial num is not long");
                                }

                                // New info is pushed to the app and to FirmWareUtil and saved
                                // before the update check, so the check sees the current firmware.
                                MyApplication.getInstance().setFirmInfo(theActivity.mFirmName, theActivity.mFirmVersion, theActivity.mFirmLanguage);
                                FirmWareUtil.getInstance(theActivity).setFirmInfo(theActivity.mFirmName, theActivity.mFirmVersion, theActivity.mFirmLanguage);

                                theActivity.saveDeviceInfoToSP();
                                FirmWareUtil.getInstance(theActivity).checkWareToUpdate(true);
                            }
                        }
                        break;
                    case 1: // app status
                        // An app-status reply counts as a heartbeat and resets the beat time.
                        AmbaUtil.getInstance().clearBeatTime();
                        // Time sync defaults to on when the "autoSyncTime" preference has never
                        // been set.
                        if (PreferencesUtils.getBoolean(theActivity, "autoSyncTime", true)) {
                            theActivity.checkDeviceTime(msg);
                        }
                        if ("app_status".equals(AnalysicResult.getType(msg)) &&
                                AnalysicResult.getParam(msg).equals("record")) {
                        }
                        break;
                    case 7: // notification
                        NotificationJson notificationJson = AmbaUtil.getNotificationJSON(msg);
                        String type = notificationJson.getType();
                        // Each SD branch updates Constant.SD_STATUS, shows a toast and refreshes
                        // the camera page surface. Error, abnormal, full, panic and format-error
                        // notifications all map to "card error".
                        if ("disconnect_shutdown".equalsIgnoreCase(notificationJson.getType()) ||
                                "wifi_shutdown".equalsIgnoreCase(notificationJson.getType())) {
                            //如果是 disconnect_shutdown 或者 wifi_shutdown，直接断wifi
                            theActivity.sendDisconnectMsg();
                        } else if ("SD_rm".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡拔出
                            Constant.SD_STATUS = "no card";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_remove));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        } else if ("SD_insert".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡插入
                            Constant.SD_STATUS = "normal";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_insert));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        } else if ("SD_err".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡故障
                            Constant.SD_STATUS = "card error";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_error));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        } else if ("SD_abnormal".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡异常
                            Constant.SD_STATUS = "card error";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_abnormal));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        } else if ("SD_full".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡已满
                            Constant.SD_STATUS = "card error";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_full));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        } else if ("SD_panic".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡IO错误
                            Constant.SD_STATUS = "card error";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_panic));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        } else if ("SD_format_err".equalsIgnoreCase(notificationJson.getType())) {
                            //SD卡不支持的格式
                            Constant.SD_STATUS = "card error";
                            theActivity.showToastWarning(theActivity, theActivity.getString(R.string.sd_format_err));
                            CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (fragment != null) {
                                fragment.setSurfaceInfo();
                            }
                        }

                        // A second, independent chain for upgrade notifications runs after the SD
                        // chain, comparing the same type case-insensitively.
                        if("upgrade_status".equalsIgnoreCase(type)) {
                            String upgradeProgress = notificationJson.getParam();
                            Log.d(TAG, "upgradeProgress:" + upgradeProgress);
                            // Only numeric progress is shown: "45" updates the install dialog to
                            // 45, while a non-integer value is only logged.
                            if(StringUtil.isInteger(upgradeProgress)) {
                                FirmWareUtil.getInstance(theActivity).updateDialogInfo(theActivity.getString(R.string.updateNow)
                                        , theActivity.getString(R.string.installFirm), Integer.parseInt(upgradeProgress), false);
                            }
                        }
                        else if ("app_upgrade".equalsIgnoreCase(type)) {
                            String toastMsg;
                            Log.d(TAG, "upgrade : " + notificationJson.getParam());
                            // On "success" the stored version becomes the newly downloaded
                            // firmware version and is saved. Any other param is turned into error
                            // text by AmbaUtil.getUpgradeErr.
                            boolean success = "success".equalsIgnoreCase(notificationJson.getParam());
                            if(success) {
                                toastMsg = theActivity.getString(R.string.upgrade_success);
                                theActivity.mFirmVersion = FirmWareUtil.getInstance(theActivity).getmNewFireVersion();
                                theActivity.saveDeviceInfoToSP();
                            } else {
                                toastMsg =  AmbaUtil.getUpgradeErr(theActivity.getResources(), notificationJson.getParam());
                            }
                            theActivity.updateDeviceUpradeStatus(toastMsg);
                        } else if("system_reboot".equalsIgnoreCase(type)) {
                            theActivity.updateDeviceUpradeStatus(theActivity.getString(R.string.system_reboot));
                        } else if("upgrade_file".equalsIgnoreCase(type)) {
                            theActivity.updateDeviceUpradeStatus(theActivity.getString(R.string.upgrade_file_err));
                        }
                        // A type of "system" with param "reboot" produces the same reboot message
                        // as the "system_reboot" type.
                        if("system".equalsIgnoreCase(notificationJson.getType())) {
                            HikLog.debugLog(TAG, "upgrade : " + notificationJson.getParam());
                            if("reboot".equalsIgnoreCase(notificationJson.getParam())) {
                                theActivity.updateDeviceUpradeStatus(theActivity.getString(R.string.system_reboot));
                            }
                        }
                        break;
                    case 1280: // file list
                        if (result != 0) {
                            theActivity.showAmbaErrorToast(msg);
                        } else {
                            // The flag enables handling of the SD-info (100) reply, which is
                            // requested before the path list is parsed.
                            Constant.GET_SD_INFO_ON_START = true;
                            AmbaUtil.getInstance().sendRequest(100, null, null);
                            JSONObject pathObj = JSON.parseObject(msg);
                            // Listing positions are fixed: 0 is the normal recordings path and
                            // type, 1 the event path, 2 the image path. Extra entries are ignored.
                            JSONArray pathArray = pathObj.getJSONArray("listing");
                            for (int i = 0; i < pathArray.size(); i++) {
                                JSONObject path = pathArray.getJSONObject(i);
                                switch (i) {
                                    case 0:
                                        AmbaUtil.getInstance().setNormalPath(path.getString("path"));
                                        AmbaUtil.getInstance().setNormalType(path.getString("type"));
                                        break;
                                    case 1:
                                        AmbaUtil.getInstance().setEventPath(path.getString("path"));
                                        AmbaUtil.getInstance().setEventType(path.getString("type"));
                                        break;
                                    case 2:
                                        AmbaUtil.getInstance().setImgPath(path.getString("path"));
                                        AmbaUtil.getInstance().setImgType(path.getString("type"));
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                        break;
                    case 100: // sd card info
                        // SD-info replies are acted on only after a successful file-list reply has
                        // set GET_SD_INFO_ON_START.
                        if (Constant.GET_SD_INFO_ON_START) {
                            if (result != 0) {
                                theActivity.showAmbaErrorToast(msg);
                            } else {
                                // Requests all params (3), the last step of the chain.
                                AmbaUtil.getInstance().sendRequest(3, null, null);

                                // 进入相册模块
                                if (theActivity.getCurrentItem() == 1) {
                                    Intent intent = new Intent();
                                    intent.setAction("connect_success");
                                    theActivity.sendBroadcast(intent);
                                }

                                GetSDInfoJson SDResultJson = JSON.parseObject(msg, GetSDInfoJson.class);

                                // Matching sentinel pairs: both spaces -1 means no card was found,
                                // both -2 means the card is too small. Other values raise no
                                // dialog.
                                if (SDResultJson.getFree_space() == -1 && SDResultJson.getTotal_space() == -1) {
                                    theActivity.showSDNotFoundDialog();
                                } else if (SDResultJson.getFree_space() == -2 && SDResultJson.getTotal_space() == -2) {
                                    theActivity.showSDTooSmallDialog();
                                }
                            }
                        }
                        break;
                    case 1556: // active status
                        // A nonzero rval is treated as activated too, so the chain continues to
                        // device info.
                        if (result != 0) {
                            AmbaUtil.getInstance().sendRequest(11, null, null);
                            DEVICE_ACTIVATED = true;
                            HikLog.debugLog(TAG, "Activated");
                        } else {
                            JSONObject objActiveStatus = JSON.parseObject(msg);
                            // "Activated" is compared case-insensitively. Any other value stops
                            // the chain here, because device info (11) is never requested, and the
                            // Wi-Fi password dialog is shown instead.
                            if ("Activated".equalsIgnoreCase(objActiveStatus.getString("param"))) {
                                AmbaUtil.getInstance().sendRequest(11, null, null);
                                DEVICE_ACTIVATED = true;
                                HikLog.debugLog(TAG, "Activated");
                            } else {
                                DEVICE_ACTIVATED = false;
                                HikLog.debugLog(TAG, "Nonactivated");
                                theActivity.showModifyWifiPasswordDialog();
                            }
                        }
                        break;

                    case MSG_WIFI_CONNECTED:
                        HikLog.debugLog(TAG, "wifi connected initClient");
                        // Starts the client 2 s after joining the device Wi-Fi, then tells every
                        // fragment the Wi-Fi is connected.
                        AmbaUtil.getInstance().initClient(theActivity);

                        int count = theActivity.vpMain.getAdapter().getCount();
                        for (int i = 0; i < count; i ++) {
                            BaseFragment fragment = ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(i);
                            if (fragment != null) {
                                fragment.onWifiConnected();
                            }
                        }
                        break;

                    case 3: // all params

                        if (result != 0) {
                            theActivity.showAmbaErrorToast(msg);
                        } else {

                            GetAllParamsJson json = JSON.parseObject(msg, GetAllParamsJson.class);
                            JSONArray params = json.getParam();
                            // Reset before the loop, so a reply without stream_num, package_format
                            // or horizonline leaves them empty or false rather than stale.
                            Constant.STREAM_NUM = "";
                            Constant.PACKAGE_FORMAT = "";
                            PreferencesUtils.putBoolean(theActivity, "horizontal_line_support", false);
                            // Each param object is matched on the first of these keys it contains,
                            // checked in the order written.
                            for (int i = 0; i < params.size(); i++) {
                                if (params.getJSONObject(i).containsKey("video_resolution")) {
                                    Constant.RESOLUTION = TranslateUtil.translateToCN(params.getJSONObject(i).getString("video_resolution"), theActivity);
                                } else if (params.getJSONObject(i).containsKey("sd_card_status")) {
                                    Constant.SD_STATUS = params.getJSONObject(i).getString("sd_card_status");
                                } else if (params.getJSONObject(i).containsKey("sound_switch")) {
                                    Constant.VOICE_STATUS = params.getJSONObject(i).getString("sound_switch");
                                } else if (params.getJSONObject(i).containsKey("stream_num")) {
                                    Constant.STREAM_NUM = params.getJSONObject(i).getString("stream_num");
                                } else if (params.getJSONObject(i).containsKey("sec_camera_alive")) {
                                    Constant.SEC_CAMERA_ALIVE = params.getJSONObject(i).getString("sec_camera_alive");
                                } else if (params.getJSONObject(i).containsKey("package_format")) {
                                    Constant.PACKAGE_FORMAT = params.getJSONObject(i).getString("package_format");
                                } else if (params.getJSONObject(i).containsKey("horizonline")) {
                                    // A non-integer horizonline is caught and logged. Support then
                                    // stays false and the stored ratio is not changed.
                                    try {
                                        int ratio = Integer.parseInt(params.getJSONObject(i).getString("horizonline"));
                                        PreferencesUtils.putInt(theActivity, "horizontal_line_ratio", ratio);
                                        PreferencesUtils.putBoolean(theActivity,
                                                "horizontal_line_support",
                                                true);
                                    } catch (Exception e) {
                                        HikLog.debugLog(TAG, e.getMessage());
                                    }


                                }
                            }

                            // The end of the connect chain: the camera surface is refreshed with
                            // the new values and the connect progress dialog is closed.
                            CameraFragment cameraFragment = (CameraFragment) ((MainPagerAdapter) theActivity.vpMain.getAdapter()).getItem(0);
                            if (cameraFragment != null) {
                                cameraFragment.setSurfaceInfo();
                            }

                            if (theActivity.timer != null) {
                                theActivity.dismissCustomDialog();
                            }
                        }

                        break;

                    default:break;
                }
            }
        }
    }

    /**
     * Compares the device clock with the phone's. Example: device 12:00:00 and phone 12:01:30
     * differ by 90 s, which is over 60 s, so the phone time is sent with request 2. A 40 s gap
     * sends nothing.
     */
    private void checkDeviceTime(String msg) {

        if ("date_time".equalsIgnoreCase(AnalysicResult.getType(msg))) {
            // Parsing uses the default locale with the "yyyy-MM-dd HH:mm:ss" pattern. A value in
            // another shape raises ParseException, which is printed and skipped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                long cp2Time = sdf.parse(AnalysicResult.getParam(msg)).getTime();
                long currentTime = System.currentTimeMillis();

                if(Math.abs(cp2Time - currentTime) > 60 * 1000) {
                    HikLog.debugLog(TAG, "auto sync time");
                    String newTime = sdf.format(currentTime);
                    AmbaUtil.getInstance().sendRequest(2, newTime, "date_time");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Set for every date_time status, whether or not parsing worked, so the next Wi-Fi
            // callback is swallowed.
            mIsFirstReceiver = true;
        }
    }

    /**
     * Inner, non-static receiver, so it can reach mDownloadManager and the activity's toast and
     * red-dot helpers.
     */
    private class MyMainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equalsIgnoreCase(action)) {
                // Falls back to id 0 when the extra is missing; the query then filters on that id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(id));
                while (cursor.moveToNext()) {
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    // A ".thm" title, or an empty local URI below, ends the loop without scanning
                    // or a toast.
                    if(title.toLowerCase(Locale.US).endsWith(".thm"))
                    {
                        break;
                    }
                    String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    if(StringUtil.isEmpty(localUri)) {
                        break;
                    }
                    Uri uri = Uri.parse(localUri);
                    mediaIntent.setData(uri);
                    // The media-scanner broadcast makes the downloaded file visible to other apps
                    // such as the gallery.
                    context.sendBroadcast(mediaIntent);

                    // show toast
                    showToastSuccess(MainActivity.this, title + " " + getString(R.string.download_success));
                }
                cursor.close();
            }

            // 下载文件
            if ("download_begin".equalsIgnoreCase(action)) {
                showRedDotOnMe();
            }

            //视频拍摄完成
            if ("video_captured".equalsIgnoreCase(action)) {
                showRedDotOnMe();
            }

            if ("downloading_max".equalsIgnoreCase(action)) {
                showToastWarning(MainActivity.this, getString(R.string.toast_download_at_most_5));
            }

            if ("wifi_connect_success".equalsIgnoreCase(action)) {
                HikLog.debugLog(TAG, "BROADCAST_WIFI_CONNECT_SUCCESS");
                // The flag is cleared first so onWifiConnected does not return early.
                mIsFirstReceiver = false;
                onWifiConnected();
            }
        }
    }

    /**
     * Single-button dialog shown when SD info reports -1/-1; confirming just closes it.
     */
    private void showSDNotFoundDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_with_title, null);
        TextView title = (TextView) view.findViewById(R.id.confirm_title);
        title.setText(getString(R.string.sd_not_found));
        TextView tvContent = (TextView) view.findViewById(R.id.confirm_content);
        tvContent.setText(getString(R.string.sd_not_found_content));
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions parses the result and calls back onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode,
                permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        switch (requestCode) {
            // Code 5 is the phone-state request from checkPermissionsForUmeng; nothing more is
            // done once it is granted.
            case 5:
                break;
            case 2: // FirmWareUtil asked for storage through this activity
                FirmWareUtil.getInstance(this).onPermissionsGranted(requestCode, perms);
                break;

            default:break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // For code 5, EasyPermissions is given the READ_PHONE_STATE list, the permanent-denial
        // text and the sure/cancel labels to handle a "never ask again" denial.
        List<String> netPermissions = new ArrayList<String> ();
        netPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        switch (requestCode) {
            case 5:
                HikLog.debugLog(TAG, "PERMISSION_PHONE onPermissionsDenied");
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, getString(R.string.permission_read_phone_state_denied_forever), R.string.sure, R.string.cancel, netPermissions);
                break;
            default:break;
        }
    }

    /**
     * Single-button dialog shown when SD info reports -2/-2.
     */
    private void showSDTooSmallDialog() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_with_title, null);
        TextView title = (TextView) view.findViewById(R.id.confirm_title);
        title.setText(getString(R.string.sd_too_small));
        TextView tvContent = (TextView) view.findViewById(R.id.confirm_content);
        tvContent.setText(getString(R.string.sd_too_small_content));
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    /**
     * Shown when the device is not activated. Cancel refreshes the camera surface. Confirm opens
     * ParamsMultiInputActivity with the "set_wifi_ap" setting.
     */
    private void showModifyWifiPasswordDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        TextView title = (TextView) view.findViewById(R.id.confirm_title);
        title.setText(R.string.dialog_title_alert);
        TextView tv = (TextView) view.findViewById(R.id.confirm_content);
        tv.setText(R.string.modify_wifi_password);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraFragment cameraFragment = (CameraFragment) ((MainPagerAdapter) vpMain.getAdapter()).getItem(0);
                if (cameraFragment != null) {
                    cameraFragment.setSurfaceInfo();
                }
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ParamsMultiInputActivity.class);
                intent.putExtra("setting_param", "set_wifi_ap");
                intent.putExtra("setting_title", getString(R.string.change_wifi_mode));
                startActivityForResult(intent, REQUEST_CODE_SET_MULTI_INPUT_PARAM);

                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, false);
    }

    /**
     * Shown once a firmware download finishes. Confirm asks the camera fragment to prepare the
     * Wi-Fi list screen; cancel only closes the dialog.
     */
    @Override
    public void onDownloadSuccess() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        TextView title = (TextView) view.findViewById(R.id.confirm_title);
        title.setText(R.string.dialog_title_alert);
        TextView tv = (TextView) view.findViewById(R.id.confirm_content);
        tv.setText(R.string.download_completed_to_upgrade);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraFragment fragment = (CameraFragment) ((MainPagerAdapter) vpMain.getAdapter()).getItem(0);
                if (fragment != null) {
                    fragment.prepareWifiListActivity();
                }
                dismissCustomDialog();
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void onDownloadFailure(String reason) {
        showToastFailure(this, reason);
    }

    /**
     * The current field values serve as defaults, so keys never saved keep the values already
     * held. Right after construction those are empty strings.
     */
    public void getDeviceInfoFromSP() {
        SharedPreferences sp = getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        mFirmName = sp.getString("firmName", mFirmName);
        mFirmVersion = sp.getString("firmVersion", mFirmVersion);
        mFirmLanguage = sp.getString("firmLanguage", mFirmLanguage);
        MyApplication.getInstance().setFirmInfo(mFirmName, mFirmVersion, mFirmLanguage);
        HikLog.infoLog(TAG, "Get device info: " + mFirmName  + " / " + mFirmVersion + " / " + mFirmLanguage);
    }

    /**
     * apply() writes asynchronously. The in-memory fields stay the source of truth until the next
     * read.
     */
    public void saveDeviceInfoToSP() {
        SharedPreferences sp = getSharedPreferences("deviceInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("firmName", mFirmName);
        editor.putString("firmVersion", mFirmVersion);
        editor.putString("firmLanguage", mFirmLanguage);
        editor.apply();
        HikLog.debugLog(TAG, "Save device info: " + mFirmName  + " / " + mFirmVersion + " / " +mFirmLanguage);
    }

    private void updateDevice() {
        FirmWareUtil.getInstance(this).checkNewFireWare();
    }

    /**
     * Always shows the message with progress 100 and the final flag set. Only the upgrade-file
     * error text, matched by its localized string, also deletes the downloaded firmware.
     */
    private void updateDeviceUpradeStatus(String toastMsg) {
        FirmWareUtil.getInstance(this).updateDialogInfo(toastMsg, getString(R.string.installFirm), 100, true);
        if(toastMsg.equals(getString(R.string.upgrade_file_err))) {
            FirmWareUtil.getInstance(this).deleteFirmWare();
        }
    }

    /**
     * Holds a fixed array of fragments given once through setFragments. Positions are array
     * indices.
     */
    private static final class MainPagerAdapter extends FragmentPagerAdapter {

        private BaseFragment[] frags;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void setFragments(BaseFragment... fragments) {
            this.frags = fragments;
        }

        @Override
        public BaseFragment getItem(int position) {
            // Returns the stored instance rather than creating one, so casts elsewhere reach the
            // live fragment. Returns null before setFragments is called.
            return frags == null ? null : frags[position];
        }

        @Override
        public int getCount() {
            return frags != null ? frags.length : 0;
        }

        /**
         * Left empty, so the adapter never detaches a page's fragment when paging. With an
         * offscreen limit of 2 this is not reached for the three pages.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * Looks up the position for the reply's rval in ErrorInfo, then shows the reason stored at
     * that position as a failure toast.
     */
    private void showAmbaErrorToast(String msg) {
        int errorPosition = mErrorInfo.getErrorPosition(AnalysicResult.getRval(msg));
        showToastFailure(this, mErrorInfo.getErrorReason(errorPosition));
    }

    //endregion

}

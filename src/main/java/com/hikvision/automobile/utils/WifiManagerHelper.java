/*
 * Wraps the platform WifiManager and ConnectivityManager in a process-wide instance that must be
 * created with setup before getInstance is used. Most methods are thin synchronous calls that turn
 * Wi-Fi on or off, build, find and remove saved network configurations, take Wi-Fi locks and scan.
 * Connecting is asynchronous: connect starts a ConnectTread that opens Wi-Fi if needed, replaces
 * any saved configuration for the same SSID, then adds and enables the new one, reporting through
 * a WifiConnectCallback. Start and failure events travel through a Handler, while connected,
 * disconnected and authentication events come from a NetworkConnectReceiver that the thread
 * registers and unregisters.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hikvision.automobile.receiver.NetworkConnectReceiver;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  WiFi 管理助手类（单例）,用来处理WiFi开启、关闭、连接等相关业务
 *  连接WiFi的相关监听者参照 {@link WifiConnectCallback}
 *  其他WiFi状态的相关监听者参照android.content.BroadcastReceiver
 */
public class WifiManagerHelper {

    protected final String tag = getClass().getSimpleName();

    /**
     * Holds the single instance. It stays null until setup runs, which is what getInstance checks.
     */
    private static class WifiConnectHelperHolder{
        private static WifiManagerHelper sWifiConnectHelper = null;
    }

    protected final Context mAppContext;
    protected final WifiManager mWifiManager;
    protected final ConnectivityManager mConnectivityManager;

    /**
     * Only setup calls this, and always with the application context, so the instance does not
     * keep an Activity alive.
     */
    private WifiManagerHelper(Context context){
        mAppContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     *  在使用WifiConnectHelper的入口类（Application、Activity或者Service）在入口处调用
     * @param context 应用程序上下文
     */
    public static void setup(Context context){
        // Only the first call creates the instance; later calls, even with a different Context,
        // are ignored.
        if (WifiConnectHelperHolder.sWifiConnectHelper == null){
            WifiConnectHelperHolder.sWifiConnectHelper = new WifiManagerHelper(context.getApplicationContext());
        }
    }

    /**
     *  获取单例实例
     * @return 返回单例
     */
    public static WifiManagerHelper getInstance(){
        if (WifiConnectHelperHolder.sWifiConnectHelper == null)
        {
            // Calling getInstance before setup fails at once with IllegalAccessError. This is an
            // Error rather than an Exception, so ordinary catch (Exception) blocks do not catch
            // it.
            throw new IllegalAccessError("You should call static method setup(Conttext context) at first");
        }
        return WifiConnectHelperHolder.sWifiConnectHelper;
    }

    /**
     * WiFi加密方式
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }

    /**
     * 获取已经注册过的网络配置，该方法不要频繁调用
     * @param SSID WiFi SSID
     * @return 配置信息
     */
    public WifiConfiguration getConfiguration(String SSID){
        // Returns null for a null SSID, when the system gives no list, or when nothing matches.
        // Otherwise it returns the first saved configuration whose quoted SSID equals the
        // argument.
        if(SSID == null){
            return null;
        }
        List<WifiConfiguration> configurationList = mWifiManager.getConfiguredNetworks();
        if(configurationList != null){
            // Saved configurations store SSIDs in double quotes, so the argument is quoted first.
            // The bare name and the already quoted form therefore match the same entry.
            SSID = completeSSID(SSID);
            for (WifiConfiguration configuration: configurationList) {
                if (SSID.equals(configuration.SSID)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /**
     * 构造网络配置
     * @param SSID WiFi SSID
     * @param password WiFi 密码
     * @param wifiCipherType WiFi 加密方式
     * @return 网络配置
     */
    public WifiConfiguration createConfiguration(String SSID, String password, WifiCipherType wifiCipherType){

        // Returns null only when the SSID or cipher type is missing; the password is checked only
        // in the WEP branch.
        if(SSID == null || wifiCipherType == null){
            return null;
        }

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The bit sets are cleared so each branch below starts from an empty set of allowed
        // algorithms and ciphers.
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();
        wifiConfig.SSID = completeSSID(SSID);
        switch (wifiCipherType){
            case WIFICIPHER_WEP:
                if (!(password == null) && password.length() > 0){
                    // A 10, 26 or 58 digit hex key goes in unquoted and any other key goes in
                    // quotes, which is how WifiConfiguration tells a raw hex WEP key from an ASCII
                    // one.
                    if (isHexWepKey(password)){
                        // HEX
                        wifiConfig.wepKeys[0] = password;
                    }else{
                        // ASCII
                        wifiConfig.wepKeys[0] = "\"" + password + "\"";
                    }
                }
                // Both open and shared-key authentication are allowed with no key management, so
                // the WEP key is the only credential, and key slot 0 is the transmit key.
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WPA:
                // The passphrase is quoted because WifiConfiguration reads a quoted preSharedKey
                // as an ASCII passphrase.
                wifiConfig.preSharedKey = "\"" + password +"\"";
                // hiddenSSID makes the system probe for the SSID explicitly, so a network that
                // does not broadcast its name can still be joined.
                wifiConfig.hiddenSSID = true;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // TKIP and CCMP are both allowed as group and pairwise ciphers, so access points
                // using either cipher are accepted.
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                break;
            case WIFICIPHER_NOPASS:
                // Open networks use key management NONE with an empty WEP key.
                wifiConfig.wepKeys[0] = "";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
                break;
            default:
                break;
        }
        return wifiConfig;
    }

    private String completeSSID(String SSID){
        // Wraps the SSID unless it already starts and ends with a quote: abc becomes "abc", and
        // "abc" is kept as is. The SSID must be non-empty, since charAt(0) on an empty string
        // throws.
        if ('"' != SSID.charAt(0) || '"' != SSID.charAt(SSID.length() - 1)){
            SSID = "\"" + SSID + "\"";
        }
        return SSID;
    }

    /**
     * 打开WIFI
     * @return 操作结果
     */
    public boolean openWifi(){
        return mWifiManager.setWifiEnabled(true);
    }

    /**
     * 关闭WIFI
     * @return 操作结果
     */
    public boolean closeWifi(){
        return mWifiManager.setWifiEnabled(false);
    }

    /**
     * 是否打开WIFI
     * @return  是否打开WIFI
     */
    public boolean isWifiOpened(){
        return mWifiManager.isWifiEnabled();
    }

    /** 获取当前连接WiFi信息 */
    public WifiInfo getCurrentWifiInfo(){
        return mWifiManager.getConnectionInfo();
    }

    /**
     * 移除当前SSID网络
     */
    public void disableCurrentNetwork() {
        WifiInfo currentWifi = getCurrentWifiInfo();
        if (currentWifi != null) {
            // getSSID returns the name in quotes, so the quotes are stripped and the name is
            // upper-cased in Locale.US before the device-name check. Networks that fail
            // NetworkUtil.isDeviceWifiSSID are left alone.
            String ssid = currentWifi.getSSID().toUpperCase(Locale.US).replace("\"", "");
            if (NetworkUtil.isDeviceWifiSSID(ssid)) {
                // The order is to forget the saved entry, persist the change, disable and then
                // disconnect. The return values are only logged; no failure reaches the caller.
                boolean isForgetSuc = mWifiManager.removeNetwork(currentWifi.getNetworkId());
                boolean isSaveSuc = mWifiManager.saveConfiguration();
                boolean isDisable = mWifiManager.disableNetwork(currentWifi.getNetworkId());
                boolean isDisConnect = mWifiManager.disconnect();
                HikLog.debugLog("WifiConnectActivity", ssid +
                        "\nremove result is " + isForgetSuc +
                        "\nsave result is " + isSaveSuc +
                        "\ndisable result is " + isDisable +
                        "\ndisconnect result is " + isDisConnect);
            }
        }
    }

    /**
     * 移除指定SSID网络
     */
    public boolean disableCertainNetwork(String ssid) {
        // Returns true when no saved entry matches, so a missing network counts as already
        // removed.
        WifiConfiguration tempConfig = isExist(ssid);
        boolean result = true;
        if (tempConfig != null) {
            boolean isForgetSuc = mWifiManager.removeNetwork(tempConfig.networkId);
            boolean isSaveSuc = mWifiManager.saveConfiguration();
            boolean isDisable = mWifiManager.disableNetwork(tempConfig.networkId);
            HikLog.debugLog("WifiConnectActivity", ssid + " " +
                    tempConfig.networkId +
                    "\nremove result is " + isForgetSuc +
                    "\nsave result is " + isSaveSuc +
                    "\ndisable result is " + isDisable);
            // 网络已被移除, 之后的禁用必然失败, 不计入结果
            result = isForgetSuc && isSaveSuc;
        }else {
            HikLog.debugLog("WifiConnectActivity", "tempConfig == null");
        }
        return result;
    }

    /**
     * 查找当前Android设备保存的配置中指定SSID的网络
     * @param SSID    WiFi SSID
     * @return 指定SSID的网络配置，不存在时为null
     */
    public WifiConfiguration isExist(String SSID) {
        // Unlike getConfiguration, this always adds quotes, so the argument must be the bare SSID;
        // an already quoted name finds nothing.
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /***
     * 创建WIFI Lock
     * @param lockName WIFI Lock 名称
     * @return WIFI Lock，详见 {@link WifiManager.WifiLock}
     */
    public WifiManager.WifiLock lockWifi(String lockName)
    {
        // The lock is acquired before it is returned. The caller owns it and must pass it to
        // unLockWifi to release it.
        WifiManager.WifiLock wifiLock = mWifiManager.createWifiLock(lockName);
        wifiLock.acquire();
        return wifiLock;
    }

    /**
     * 释放WIFI Lock
     * @param wifiLock 需要被释放的WIFI Lock
     */
    public void unLockWifi(WifiManager.WifiLock wifiLock)
    {
        // The isHeld check makes a second unLockWifi call on the same lock do nothing, instead of
        // reaching release on a lock that is not held.
        if (wifiLock.isHeld())
        {
            wifiLock.release();
        }
    }

    /**
     * 获取已经配置的WIFI 列表，该方法不要频繁调用
     * @return 已经配置的WIFI列表
     */
    public List<WifiConfiguration> getWifiConfigList(){
        // The scan is only requested; this method does not use its results.
        mWifiManager.startScan();
        // 已配置的网络列表不依赖扫描结果
        return mWifiManager.getConfiguredNetworks();
    }

    /**
     * 获取WiFi列表，该方法不要频繁调用
     * @return WiFi 扫描结果列表
     */
    public List<ScanResult> getWifiList(){
        // Returns null when the scan request is refused. Otherwise getScanResults returns the
        // latest results the system holds, which may predate the scan just requested, since
        // scanning finishes asynchronously.
        boolean scan = mWifiManager.startScan();
        List<ScanResult> scanResults = null;
        if (scan){
            scanResults = mWifiManager.getScanResults();
        }
        return scanResults;
    }

    /**
     * 判断是否时WEP十六进制格式密钥
     * @param wepKey 判断WEP密钥
     * @return 是否时十六进制格式的WEP密钥
     */
    public static boolean isHexWepKey(String wepKey) {
        // A null key throws NullPointerException here; createConfiguration only passes non-empty
        // passwords.
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        // Every character must be a hex digit of either case: "0123456789" gives true,
        // "012345678G" gives false, and any length other than 10, 26 or 58 gives false at once.
        for (int i = len - 1; i >= 0; --i) {
            final char c = wepKey.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 内部定义连接WiFi失败类型,包括超时、打开WiFi失败、添加或使能WiFi网络配置失败
     */
    public interface WifiConnectCallback extends NetworkConnectReceiver.WifiAuthCallback {
        /** 连接WiFi失败，无法打开WIFI */
        int OPEN_WIFI_FAILURE = 1;
        /** 连接WiFi失败，添加配置失败 */
        int ADD_NETWORK_FAILURE = 2;
        /** 连接WiFi失败，使能WiFi网络配置失败 */
        int ENABLE_NETWORK_FAILURE = 3;
        /** 连接WiFi超时 */
        int TIMEOUT = 4;

        /**
         * 连接WiFi开始
         */
        void onConnectStart();

        /**
         * 连接WiFi失败，具体可分为超时、打开WiFi失败、
         * 添加或使能WiFi网络配置失败
         */
        void onConnectFailure(int type);
    }

    /**
     * Moves start and failure events onto the thread whose Looper was current when the handler was
     * created. Because it uses the no-argument Handler constructor, ConnectTread must be built on
     * a thread with a Looper, such as the main thread, or construction throws.
     */
    private static class WifiConnectHandler extends Handler {

        /** WiFi开始连接 */
        public static final int CONNECT_START = 0;

        /** WiFi 连接失败 */
        public static final int CONNECT_FAILURE = 1;

        private final WifiConnectCallback mCallback;

        public WifiConnectHandler(WifiConnectCallback callback){
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With a null callback the messages are consumed and dropped.
            if(mCallback == null){
                return;
            }
            switch (msg.what){
                case CONNECT_START:
                    mCallback.onConnectStart();
                    break;
                case CONNECT_FAILURE:
                    // arg1 carries the failure code, one of the WifiConnectCallback constants 1 to
                    // 4.
                    mCallback.onConnectFailure(msg.arg1);
                default:
                    break;
            }
        }
    }

    /**
     * 根据WiFi SSID获取对应的配置，调用该方法将移除系统中原来包含的WiFi SSID 同名认证信息
     * 这也意味着，将强制用户本次输入的密码
     * 注意：配置信息中的密码需要参照Andorid系统文档
     * @param wifiConfiguration  WiFi网络配置
     */
    public void connect(WifiConfiguration wifiConfiguration, WifiConnectCallback wifiConnectCallback) {
        // 使用默认的连接WiFi超时时间 10s
        connect(wifiConfiguration, wifiConnectCallback, 10000);
    }

    /**
     * 根据WiFi SSID获取对应的WiFi信息，
     * 注意：配置信息中的密码需要参照Andorid系统文档
     * @param wifiConfiguration  WiFi网络配置
     * @param wifiConnectCallback WiFi 连接回调接口
     * @param timeout 连接WiFi超时时间
     */
    public void connect(WifiConfiguration wifiConfiguration, WifiConnectCallback wifiConnectCallback, int timeout) {
        // Returns at once. Each call starts its own thread, receiver and timer; concurrent calls
        // share only the WifiManager.
        new ConnectTread(wifiConfiguration, wifiConnectCallback, timeout).start();
    }

    /**
     * Runs one connection attempt and also acts as the receiver's listener, filtering its events
     * to this configuration's SSID before passing them on. Start and failure events go through
     * mHandler, but connected, disconnected and auth-error events call the callback directly on
     * whichever thread delivers them.
     */
    protected class ConnectTread extends Thread implements NetworkConnectReceiver.WifiAuthCallback{
        private final WifiConfiguration mWifiConfiguration;

        private final Handler mHandler;
        private final NetworkConnectReceiver mNetworkConnectReceiver;

        private final WifiConnectCallback mWifiConnectCallback;
        private final TimerTask mTimerTask;
        private final int mTimeout;

        /**
         * Written by the Timer thread and read by the polling loop in run, hence volatile.
         */
        private volatile boolean isTimeout;
        /**
         * Holds the id returned by addNetwork so that onWifiAuthError can remove that entry.
         */
        private int netId;

        public ConnectTread(WifiConfiguration wifiConfiguration,
                            WifiConnectCallback callback, int timeout) {
            mTimeout = timeout;
            mWifiConfiguration = wifiConfiguration;
            mHandler = new WifiConnectHandler(callback);
            mNetworkConnectReceiver = new NetworkConnectReceiver();
            mNetworkConnectReceiver.setWifiConnectListener(this);
            mWifiConnectCallback = callback;
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // getState here is the enclosing thread's state, so the timeout is reported
                    // only while that thread is still running.
                    if (!Thread.State.TERMINATED.equals(getState())) {
                        isTimeout = true;
                        Message message = Message.obtain();
                        message.what = WifiConnectHandler.CONNECT_FAILURE;
                        message.arg1 = WifiConnectCallback.TIMEOUT;
                        mHandler.sendMessage(message);
                    }
                }
            };
        }

        @Override
        public void run() {
            mHandler.sendEmptyMessage(WifiConnectHandler.CONNECT_START);
            // 开始倒计时，到达倒计时时间，自动失败
            Timer timer = new Timer();
            // The timer fires once after mTimeout ms, and the finally block cancels it when run
            // returns. The timeout therefore covers only the steps up to enableNetwork; the wait
            // for the connected broadcast afterwards is not timed.
            timer.schedule(mTimerTask, mTimeout);
            try {
                // 如果当前链接即为此网络，直接返回
                String SSID = mWifiConfiguration.SSID;
                ConnectivityManager connectivityManager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // If the active network already reports this SSID, the callback gets
                // onWifiConnected on this worker thread. The receiver is not yet registered, so
                // there is nothing to clean up.
                if (networkInfo != null && SSID.equals(networkInfo.getExtraInfo())){
                    if (mWifiConnectCallback != null) {
                        mWifiConnectCallback.onWifiConnected(networkInfo);
                    }
                    return;
                }

                // The receiver is registered before Wi-Fi is touched, and each reported failure
                // path below calls cleanup to unregister it.
                mNetworkConnectReceiver.setup(mAppContext);

                // 打开WiFi
                if (WifiManager.WIFI_STATE_DISABLED == mWifiManager.getWifiState()) {
                    boolean openWifi = openWifi();
                    if (!openWifi) {
                        Message message = Message.obtain();
                        message.what = WifiConnectHandler.CONNECT_FAILURE;
                        message.arg1 = WifiConnectCallback.OPEN_WIFI_FAILURE;
                        mHandler.sendMessage(message);
                        mNetworkConnectReceiver.cleanup();
                        return;
                    }
                }
                // Polls every 200 ms until Wi-Fi is enabled or the timer sets isTimeout. This also
                // covers the case where Wi-Fi was already enabling and no open call was made.
                while (!isTimeout && WifiManager.WIFI_STATE_ENABLED != mWifiManager.getWifiState()) {
                    Thread.sleep(200);
                }
                // 超时已报告失败, 不再继续连接
                if (isTimeout) {
                    mNetworkConnectReceiver.cleanup();
                    return;
                }

                // 在连接前，移除可能存在的网络，从而强制需要密码
                WifiConfiguration oldConfig = getConfiguration(SSID);


                if (oldConfig != null) {
                    mWifiManager.removeNetwork(oldConfig.networkId);
                }

                // addNetwork returns -1 on failure, which is reported as ADD_NETWORK_FAILURE.
                netId = mWifiManager.addNetwork(mWifiConfiguration);
                if (netId == -1) {
                    Message message = Message.obtain();
                    message.what = WifiConnectHandler.CONNECT_FAILURE;
                    message.arg1 = WifiConnectCallback.ADD_NETWORK_FAILURE;
                    mHandler.sendMessage(message);
                    mNetworkConnectReceiver.cleanup();
                    return;
                }
                // Passing true also disables the other saved networks, so the system tries this
                // one. On success the receiver stays registered until onWifiConnected or
                // onWifiAuthError cleans it up.
                boolean enableResult = mWifiManager.enableNetwork(netId, true);
                if (!enableResult) {
                    Message message = Message.obtain();
                    message.what = WifiConnectHandler.CONNECT_FAILURE;
                    message.arg1 = WifiConnectCallback.ENABLE_NETWORK_FAILURE;
                    mHandler.sendMessage(message);
                    mNetworkConnectReceiver.cleanup();
                }
            } catch (InterruptedException e) {
                // Only Thread.sleep in the polling loop throws this. The attempt then ends without
                // a failure message to the callback.
                Log.d(tag, e.toString());
                mNetworkConnectReceiver.cleanup();
            }finally {
                // Runs on every exit path, including the early returns. It discards the pending
                // timeout and ends the Timer's thread.
                mTimerTask.cancel();
                timer.cancel();
            }
        }

        @Override
        public void onWifiAuthError() {
            // 认证信息错误，移除现在的配置（避免下次使用错误的认证密钥连接）
            mWifiManager.removeNetwork(netId);
            mNetworkConnectReceiver.cleanup();
            if (mWifiConnectCallback != null) {
                mWifiConnectCallback.onWifiAuthError();
            }
        }

        @Override
        public void onWifiConnected(NetworkInfo networkInfo) {
            // Events for other SSIDs, and any state other than CONNECTED, are ignored and leave
            // the receiver registered.
            if (mWifiConfiguration.SSID.equals(networkInfo.getExtraInfo())) {
                if (NetworkInfo.DetailedState.CONNECTED.equals(networkInfo.getDetailedState())) {
                    // 连接成功，清理广播接收器
                    mNetworkConnectReceiver.cleanup();
                    if (mWifiConnectCallback != null) {
                        mWifiConnectCallback.onWifiConnected(networkInfo);
                    }
                }
            }
        }

        @Override
        public void onWifiDisconnected(NetworkInfo networkInfo) {
            // Only a DISCONNECTED state for this SSID is forwarded. The thread then calls
            // disconnect, and the receiver stays registered.
            if (mWifiConfiguration.SSID.equals(networkInfo.getExtraInfo())) {
                if (NetworkInfo.DetailedState.DISCONNECTED.equals(networkInfo.getDetailedState())) {
                    if (mWifiConnectCallback != null) {
                        mWifiConnectCallback.onWifiDisconnected(networkInfo);
                    }
                    mWifiManager.disconnect();
                }
            }
        }
    }
}

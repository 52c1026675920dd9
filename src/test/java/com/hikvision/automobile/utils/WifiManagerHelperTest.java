/*
 * Tests WifiManagerHelper against Robolectric's ShadowWifiManager, which is the shadow of the
 * helper's own Wi-Fi manager. A connect that times out while Wi-Fi is still enabling, and one
 * whose network cannot be added, must each report their failure type and unregister the
 * NetworkConnectReceiver. A WEP authentication error broadcast during a connect must be reported,
 * and a saved network must be listed and removable. Results are waited for with
 * TestHost.idleUntil, and the shared singleton's shadow is reset after each test.
 */
package com.hikvision.automobile.utils;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.hikvision.automobile.TestHost;
import com.hikvision.automobile.receiver.NetworkConnectReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Joining a Wi-Fi network and the phone's saved networks. */
@RunWith(RobolectricTestRunner.class)
public class WifiManagerHelperTest {
    private final List<String> mGot = new CopyOnWriteArrayList<>();
    private final WifiManagerHelper mHelper = WifiManagerHelper.getInstance();
    /**
     * The shadow of the helper's own manager, so settings made here change what the helper sees.
     */
    private final ShadowWifiManager mWifi = shadowOf(mHelper.mWifiManager);

    /**
     * Only failures and auth errors are recorded, so the assertions see just the outcomes under
     * test.
     */
    private final WifiManagerHelper.WifiConnectCallback mCallback = new WifiManagerHelper.WifiConnectCallback() {
        @Override
        public void onConnectStart() {
        }

        @Override
        public void onConnectFailure(int type) {
            mGot.add("failure " + type);
        }

        @Override
        public void onWifiAuthError() {
            mGot.add("auth error");
        }

        @Override
        public void onWifiConnected(NetworkInfo networkInfo) {
        }

        @Override
        public void onWifiDisconnected(NetworkInfo networkInfo) {
        }
    };

    @After
    public void tearDown() {
        // the helper keeps its Wi-Fi manager from one test to the next
        mWifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        mWifi.setStartScanSucceeds(true);
        // setAddNetworkFailure() can only switch the failure on, so the flag is cleared through
        // the shadow's field.
        ReflectionHelpers.setField(mWifi, "returnAddNetworkFailure", false);
    }

    /**
     * True while a NetworkConnectReceiver is registered with the application; each outcome must
     * leave this false.
     */
    private boolean listening() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkConnectReceiver);
    }

    /**
     * Every test network uses the same password, "12345".
     */
    private WifiConfiguration config(String ssid, WifiManagerHelper.WifiCipherType type) {
        return mHelper.createConfiguration(ssid, "12345", type);
    }

    @Test
    public void failedConnectsStopListening() {
        // Wi-Fi does not finish turning on before the time is up
        mWifi.setWifiState(WifiManager.WIFI_STATE_ENABLING);
        // The last argument bounds the wait, and since the state stays ENABLING, TIMEOUT is the
        // expected outcome.
        mHelper.connect(config("DC100-Late", WifiManagerHelper.WifiCipherType.WIFICIPHER_WPA), mCallback, 300);
        TestHost.idleUntil(() -> mGot.contains("failure " + WifiManagerHelper.WifiConnectCallback.TIMEOUT), 5000);
        TestHost.idleUntil(() -> !listening(), 3000);
        // After the timeout, no configuration for the SSID is left behind.
        assertNull(mHelper.getConfiguration("DC100-Late"));

        // the network cannot be added
        mWifi.setWifiState(WifiManager.WIFI_STATE_ENABLED);
        mWifi.setAddNetworkFailure();
        // No wait limit is passed here; the failure comes from addNetwork.
        mHelper.connect(config("DC100-Refused", WifiManagerHelper.WifiCipherType.WIFICIPHER_WPA), mCallback);
        TestHost.idleUntil(() -> mGot.contains("failure " + WifiManagerHelper.WifiConnectCallback.ADD_NETWORK_FAILURE), 5000);
        TestHost.idleUntil(() -> !listening(), 3000);
    }

    @Test
    public void wrongWepKeyIsReported() {
        mHelper.connect(config("DC100-Wep", WifiManagerHelper.WifiCipherType.WIFICIPHER_WEP), mCallback);
        // Waits until the network is saved and enabled, so the error broadcast lands while the
        // attempt is running.
        TestHost.idleUntil(() -> mHelper.getConfiguration("DC100-Wep") != null
                && mWifi.isNetworkEnabled(mHelper.getConfiguration("DC100-Wep").networkId), 5000);
        // A supplicant state change carrying ERROR_AUTHENTICATING is how a wrong key shows up.
        Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        RuntimeEnvironment.getApplication().sendBroadcast(error);
        TestHost.idleUntil(() -> mGot.contains("auth error") && !listening(), 3000);
    }

    @Test
    public void savedNetworkIsListedAndRemoved() {
        // Added straight to the manager, without going through the helper's connect.
        mHelper.mWifiManager.addNetwork(config("DC100-Saved", WifiManagerHelper.WifiCipherType.WIFICIPHER_WPA));
        // the saved list does not wait for a scan
        mWifi.setStartScanSucceeds(false);
        // Saved SSIDs carry surrounding quotes, so the match includes them.
        assertTrue(mHelper.getWifiConfigList().stream().anyMatch(c -> "\"DC100-Saved\"".equals(c.SSID)));
        assertTrue(mHelper.disableCertainNetwork("DC100-Saved"));
        // After the removal, isExist no longer finds the SSID.
        assertNull(mHelper.isExist("DC100-Saved"));
    }
}

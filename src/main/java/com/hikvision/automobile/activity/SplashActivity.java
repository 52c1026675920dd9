/*
 * Sets the platform address while the splash screen is shown, then opens the main screen. If the
 * external config file has content, that content becomes Constant.PLATFORM_IP and the server URL
 * is derived from it. Otherwise the current Constant.PLATFORM_IP is written to config.txt.
 */
package com.hikvision.automobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;

/**
 * 渲染入口页面
 */
public class SplashActivity extends Activity {
    /**
     * Time in milliseconds before the switch to MainActivity.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        byte[] address = FileUtil.file2byte(Config.EXTERNAL_CONFIG_PATH);
        if (address != null && !StringUtil.isEmpty(new String(address))) {
            // Line breaks and spaces are removed so that a file with a trailing newline still
            // gives a bare address.
            Constant.PLATFORM_IP = new String(address).replace("\n", "").replace(" ", "");
            // One configured address maps to a fixed host URL; any other value gives an https URL
            // on port 8090 built from the IP itself.
            if ("203.0.113.27".equals(Constant.PLATFORM_IP)) {
                Constant.PLATFORM_SERVER_URL = "https://platform.example:8090/";
            } else {
                Constant.PLATFORM_SERVER_URL = "https://" + Constant.PLATFORM_IP + ":8090/";
            }
            HikLog.debugLog("http", Constant.PLATFORM_IP + " " + Constant.PLATFORM_SERVER_URL);
        } else {
            FileUtil.byte2File(Constant.PLATFORM_IP.getBytes(), Config.EXTERNAL_PATH, "config.txt");
        }
        // The Handler is created on the main thread here, so the delayed Runnable also runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(mainIntent);
                // Finishing the splash removes it from the back stack, so pressing back on the
                // main screen does not return here.
                SplashActivity.this.finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }
}

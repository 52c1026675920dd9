/*
 * Stand-in for Umeng's WeChat callback screen (com.umeng.weixin.callback): there is no WeChat in
 * this build, so the screen finishes as soon as it is created.
 */
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

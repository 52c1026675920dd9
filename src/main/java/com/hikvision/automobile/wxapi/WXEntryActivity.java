/*
 * Empty subclass whose behavior all comes from the Umeng WXCallbackActivity parent.
 */
package com.hikvision.automobile.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}

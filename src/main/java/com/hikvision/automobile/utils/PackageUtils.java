/*
 * Detects an installed WeChat by looking up its package.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * @return true when WeChat is installed
     */
    public static boolean isWechatAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

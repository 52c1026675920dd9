/*
 * Reads screen sizes in pixels from the context's display metrics. getBottomStatusHeight compares
 * the display's full real height with the height the app may use, so the result is the height the
 * system keeps out of the app's area.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen sizes in pixels.
 */
public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the navigation bar: the real display height minus the usable height.
     */
    public static int getBottomStatusHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // The floor at zero keeps a negative difference from being returned; on a display with
        // nothing reserved, real and usable are equal and the result is 0.
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }
}

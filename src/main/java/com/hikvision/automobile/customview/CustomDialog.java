package com.hikvision.automobile.customview;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog whose whole look comes from its content view and theme (R.style.CustomDialog).
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}

package com.hikvision.automobile.utils;

import android.content.Context;

import com.hikvision.automobile.R;

/**
 * Readable message for an HTTP or platform error code.
 */
public class ErrorCodesUtil {

    public static String getErrorMsg(String code, Context context) {
        return context.getString(R.string.error_code, code);
    }
}

package com.hikvision.automobile.utils;

import android.content.Context;

import com.hikvision.automobile.R;

/**
 * Maps a device reply code (rval) to a readable reason. Unknown codes get the generic reason.
 */
public class ErrorInfo {

    // device codes with a reason of their own; position i + 1 in mReasons
    private static final int[] CODES = {-28};

    private final String[] mReasons;

    public ErrorInfo(Context context) {
        mReasons = new String[]{
                context.getString(R.string.error_unknown),
                context.getString(R.string.error_device_not_activated)
        };
    }

    public int getErrorPosition(int rval) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == rval) {
                return i + 1;
            }
        }
        return 0;
    }

    public String getErrorReason(int position) {
        return position > 0 && position < mReasons.length ? mReasons[position] : mReasons[0];
    }
}

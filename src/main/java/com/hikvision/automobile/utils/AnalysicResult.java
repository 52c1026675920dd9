package com.hikvision.automobile.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the common keys of a device reply. Never throws: text that is not a JSON object gives
 * -1 for the numbers and "" for the strings.
 */
public class AnalysicResult {

    private static final String TAG = AnalysicResult.class.getSimpleName();

    private static JSONObject parse(String result) {
        try {
            return JSON.parseObject(result);
        } catch (Exception e) {
            HikLog.debugLog(TAG, "not json: " + result);
            return null;
        }
    }

    private static int getInt(String result, String key) {
        JSONObject obj = parse(result);
        if (obj == null) {
            return -1;
        }
        try {
            return obj.getIntValue(key);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String getString(String result, String key) {
        JSONObject obj = parse(result);
        String value = obj == null ? null : obj.getString(key);
        return value == null ? "" : value;
    }

    public static int getMsgId(String result) {
        return getInt(result, "msg_id");
    }

    /**
     * @return the reply code, 0 for success (also when the key is missing)
     */
    public static int getRval(String result) {
        return getInt(result, "rval");
    }

    public static String getType(String result) {
        return getString(result, "type");
    }

    public static String getParam(String result) {
        return getString(result, "param");
    }
}

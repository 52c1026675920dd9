/*
 * Turns configuration keys and values reported by the device into display text for the phone UI,
 * converts between dp and pixels using the screen density, and derives a twelve-digit password
 * string from a decimal one. translateToCN is a pure lookup: most keys resolve to string resources
 * through the supplied Context, the listed resolution strings map to fixed labels, and anything
 * else passes through unchanged. psdEncrypt relies on appendZero to give each of its four byte
 * values a fixed width, so the methods share no state and may be called in any order.
 */
package com.hikvision.automobile.utils;

import android.content.Context;

import com.hikvision.automobile.R;

import java.math.BigInteger;

/**
 * 描述：将上层配置项翻译成中文
 */
public class TranslateUtil {

    /**
     * Returns "" for a null key and otherwise the looked-up text. mContext is only dereferenced
     * when a case matches, so an unknown key comes back as is, even with a null Context. For
     * example "fine" gives the video_quality_fine resource text, "1920x1080 25P 16:9" gives
     * "1080P@25fps", and "abc" gives "abc".
     */
    public static String translateToCN(String en,Context mContext){
        if (en == null){
            return "";
        }
        // Starting from the input keeps unrecognised keys visible instead of blank, because the
        // switch has no default branch to replace them.
        String cn = en;
        // A switch on a String matches with equals, so keys are case-sensitive and must match
        // exactly, spaces included. "Fine" or "fine " falls through and is returned as the
        // original text.
        switch (en){
            case "normal":
                cn = mContext.getString(R.string.video_quality_normal);
                break;
            case "fine":
                cn = mContext.getString(R.string.video_quality_fine);
                break;
            case "sfine":
                cn = mContext.getString(R.string.video_quality_sfine);
                break;
            case "off":
                cn = mContext.getString(R.string.off);
                break;
            case "on":
                cn = mContext.getString(R.string.on);
                break;
            case "1minute":
                cn = mContext.getString(R.string.time_1m);
                break;
            case "2minute":
                cn = mContext.getString(R.string.time_2m);
                break;
            case "3minute":
                cn = mContext.getString(R.string.time_3m);
                break;
            case "5minute":
                cn = mContext.getString(R.string.time_5m);
                break;
            case "10minute":
                cn = mContext.getString(R.string.time_10m);
                break;
            case "20minute":
                cn = mContext.getString(R.string.time_20m);
                break;
            case "30minute":
                cn = mContext.getString(R.string.time_30m);
                break;
            case "60minute":
                cn = mContext.getString(R.string.time_60m);
                break;
            case "10second":
                cn = mContext.getString(R.string.time_10s);
                break;
            case "30second":
                cn = mContext.getString(R.string.time_30s);
                break;
            case "60second":
                cn = mContext.getString(R.string.time_60s);
                break;
            case "chinese_simple":
                cn = mContext.getString(R.string.language_chinese);
                break;
            case "english":
                cn = mContext.getString(R.string.language_english);
                break;
            case "low":
                cn = mContext.getString(R.string.low);
                break;
            case "mid":
                cn = mContext.getString(R.string.middle);
                break;
            case "hight":
                cn = mContext.getString(R.string.high);
                break;
            case "language":
                cn = mContext.getString(R.string.language);
                break;
            case "poweroff_delay":
                cn = mContext.getString(R.string.poweroff_delay);
                break;
            case "car_plate_num":
                cn = mContext.getString(R.string.car_plate_num);
                break;
            case "date_time":
                cn = mContext.getString(R.string.date_time);
                break;
            case "lcd_autopoweroff":
                cn = mContext.getString(R.string.lcd_autopoweroff);
                break;
            case "train_info":
                cn = mContext.getString(R.string.train_info);
                break;
            case "wifi_auto_shutdown":
                cn = mContext.getString(R.string.wifi_auto_shutdown);
                break;
            case "video_resolution":
                cn = mContext.getString(R.string.video_resolution);
                break;
            case "video_aspectratio":
                cn = mContext.getString(R.string.video_aspectratio);
                break;
            // Both "encode_mode" and "video_encodemode" resolve to the same resource, so either
            // key from the device shows the same label.
            case "encode_mode":
                cn = mContext.getString(R.string.video_encodemode);
                break;
            case "video_encodemode":
                cn = mContext.getString(R.string.video_encodemode);
                break;
            case "video_quality":
                cn = mContext.getString(R.string.video_quality);
                break;
            case "video_standard":
                cn = mContext.getString(R.string.video_standard);
                break;
            case "video_log_duration":
                cn = mContext.getString(R.string.video_log_duration);
                break;
            case "g_sensor_sensitity":
                cn = mContext.getString(R.string.g_sensor_sensitity);
                break;
            case "intelligent_detec":
                cn = mContext.getString(R.string.intelligent_detec);
                break;
            case "speed_limit_sign":
                cn = mContext.getString(R.string.speed_limit_recognition);
                break;
            case "FCW&LDW":
                cn = mContext.getString(R.string.FCW_LDW);
                break;
            case "locked":
                cn = mContext.getString(R.string.sd_card_locked);
                break;
            case "unlocked":
                cn = mContext.getString(R.string.sd_card_unlocked);
                break;
            case "nonsupport":
                cn = mContext.getString(R.string.sd_card_nonsupport);
                break;
            case "play_buffer_0":
                cn = mContext.getString(R.string.play_buffer_0);
                break;
            case "play_buffer_5":
                cn = mContext.getString(R.string.play_buffer_5);
                break;
            case "play_buffer_10":
                cn = mContext.getString(R.string.play_buffer_10);
                break;
            case "adas_mode":
                cn = mContext.getString(R.string.adas_mode);
                break;
            case "alldaytime":
                cn = mContext.getString(R.string.all_day_mode);
                break;
            case "daytime":
                cn = mContext.getString(R.string.day_mode);
                break;
            case "nighttime":
                cn = mContext.getString(R.string.night_mode);
                break;
            // Resolution values are shortened to height and frame rate as fixed literals rather
            // than resources, so these labels are the same in every language, and the aspect ratio
            // part is dropped.
            case "2304x1296 25P 16:9":
                cn = "1296P@25fps";
                break;
            case "2304x1296 30P 16:9":
                cn = "1296P@30fps";
                break;
            case "1920x1080 30P 16:9":
                cn = "1080P@30fps";
                break;
            case "1920x1080 25P 16:9":
                cn = "1080P@25fps";
                break;
            case "1280x720 25P 16:9":
                cn = "720P@25fps";
                break;
            case "1280x720 50P 16:9":
                cn = "720P@50fps";
                break;
            case "1280x720 30P 16:9":
                cn = "720P@30fps";
                break;
            case "1280x720 60P 16:9":
                cn = "720P@60fps";
                break;
        }
        return cn;
    }

    /**
     * 根据手机的分辨率从 dp(dip) 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 5 dp at
        // density 1.5 gives 7.5 + 0.5 = 8 px. For negative input the cast truncates toward zero,
        // so -5 dp gives -7.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp(dip)
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same rounding in the other direction: 8 px at density 1.5 gives 5.33 + 0.5 = 5.83,
        // which is cast to 5 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 初始密码加密之后返回密码
     * @param psd 初始密码
     * @return 返回加密之后密码
     */
    public static String psdEncrypt(String psd){
        BigInteger bigKey = new BigInteger("EA280B59",16);
        // psd must be a decimal number string; anything else makes the BigInteger constructor
        // throw NumberFormatException.
        BigInteger bigPsd = new BigInteger(psd,10);
        // not() yields -psd-1, so for a non-negative psd below 2^63 the value is negative before
        // the XOR. XOR with the positive key keeps it negative and within long range.
        bigKey = bigPsd.not().xor(bigKey);
        long value = bigKey.longValue();
        // In that input range the long is negative, so toHexString prints sixteen two's-complement
        // hex digits, and the last eight characters taken below always exist. Only those low 32
        // bits are used.
        String hex = Long.toHexString(value);
        // Bytes are read from the least significant end: byte0 is the last two hex digits, byte3
        // is the pair ending six digits from the end, and each value is 0 to 255.
        int byte0 = Integer.parseInt(hex.substring(hex.length()-2,hex.length()),16);
        int byte1 = Integer.parseInt(hex.substring(hex.length()-4,hex.length()-2),16);
        int byte2 = Integer.parseInt(hex.substring(hex.length()-6,hex.length()-4),16);
        int byte3 = Integer.parseInt(hex.substring(hex.length()-8,hex.length()-6),16);
        // The bytes are concatenated most significant first, each padded to three decimal digits,
        // so in the input range above the result has twelve characters. For example, bytes 10, 0,
        // 255 and 7 give "010000255007".
        return appendZero(byte3) + appendZero(byte2) +appendZero(byte1) +appendZero(byte0);
    }

    /**
     * 不足三位前面补零
     */
    public static String appendZero(int i){
        // Pads only up to three characters: 7 gives "007", 45 gives "045", and 255 stays "255".
        // Values with more digits are returned unchanged.
        String psd = String.valueOf(i);
        switch (psd.length()){
            case 1:
                psd = "00"+psd;
                break;
            case 2:
                psd = "0" +psd;
                break;
            default:
                break;
        }
        return psd;
    }
}

/*
 * Reads fields from a fixed-layout vehicle information byte array: a validity word at offsets
 * 212-215 and longitude and latitude at 216-223. Each field is a four-byte little-endian int
 * decoded by byte2int. Coordinates are integers in units of 1/360000 degree, and getRealPosition
 * turns them into decimal degrees.
 */
package com.hikvision.automobile.utils;

/**
 * 描述：解析车辆同步行车信息
 */
public class VehInfoUtil {
    public static final String TAG = VehInfoUtil.class.getSimpleName();

    /**
     * isValid : 212-215
     * **/
    public static int getIsValid(byte[] vehInfoData){
        byte[] isValidByte = new byte[4];
        // The array must be at least 216 bytes long, or 224 for latitude, or indexing throws
        // ArrayIndexOutOfBoundsException.
        isValidByte[0] = vehInfoData[212];
        isValidByte[1] = vehInfoData[213];
        isValidByte[2] = vehInfoData[214];
        isValidByte[3] = vehInfoData[215];
        return byte2int(isValidByte);
    }

    /**
     * Longitude : 216-219
     * **/
    public static double getRealLongitude(byte[] vehInfoData){
        byte[] LongitudeByte = new byte[4];
        LongitudeByte[0] = vehInfoData[216];
        LongitudeByte[1] = vehInfoData[217];
        LongitudeByte[2] = vehInfoData[218];
        LongitudeByte[3] = vehInfoData[219];
        HikLog.debugLog(TAG, "" + byte2int(LongitudeByte));
        HikLog.debugLog(TAG, "" + getRealPosition(byte2int(LongitudeByte)));
        return getRealPosition(byte2int(LongitudeByte));
    }

    /**
     * Latitude : 220-223
     * **/
    public static double getRealLatitude(byte[] vehInfoData){
        byte[] LatitudeByte = new byte[4];
        LatitudeByte[0] = vehInfoData[220];
        LatitudeByte[1] = vehInfoData[221];
        LatitudeByte[2] = vehInfoData[222];
        LatitudeByte[3] = vehInfoData[223];
        HikLog.debugLog(TAG, "" + byte2int(LatitudeByte));
        HikLog.debugLog(TAG, "" + getRealPosition(byte2int(LatitudeByte)));
        return getRealPosition(byte2int(LatitudeByte));
    }

    /**
     * 把byte数组转成int（小端序）
     */
    public static int byte2int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00)
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }

    /** 360000 = 1度*/
    public static double getRealPosition(int position) {
        // For example 41580000 / 360000 = 115.5 degrees; negative inputs keep their sign.
        return position/360000.0;
    }

    /**
     * Reads the same units as degrees, minutes and seconds (360000 per degree, 6000 per minute,
     * 100 per second) and packs them as degrees.MMSS. For example 41587550 gives 115 degrees, 31
     * minutes and 15.5 seconds, returned as about 115.31155. The sign is applied after working on
     * the absolute value, and the float cast limits precision to about seven digits.
     */
    public static double getRealPositionDeprecated(int position) {
        int sign = 1;
        if (position < 0)
            sign = -1;
        int positionTmp = Math.abs(position);

        // 度、分、秒计算
        int degreeDMS = positionTmp / 360000;
        int afterDotDMS = positionTmp % 360000 / 6000;
        float afterDotMS = (positionTmp % 6000) * 1.0f / 100;

        float posDMS = (float) (sign * (degreeDMS + (afterDotDMS / 100.0) + (afterDotMS / 10000.0)));
        return posDMS;
    }

}

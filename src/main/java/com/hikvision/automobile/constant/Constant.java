package com.hikvision.automobile.constant;

/**
 * Values learnt at run time (from config.txt or from the device). The Strings are never null.
 */
public class Constant {

    // Platform server; SplashActivity replaces both from config.txt.
    public static String PLATFORM_IP = "203.0.113.27";
    public static String PLATFORM_SERVER_URL = "https://platform.example:8090/";

    // Protocol version from the 257 reply, compared as a String with "v1.0.0" / "v1.2.0".
    public static String PROTOCOL_VERSION = "v1.0.0";

    public static boolean GET_DEVICE_INFO_ON_START = false;
    public static boolean GET_SD_INFO_ON_START = false;
    public static boolean hasConnectedOnce = false;

    // Device settings from the msg 3 reply.
    public static String RESOLUTION = "";
    public static String SD_STATUS = "";
    public static String VOICE_STATUS = "";
    public static String STREAM_NUM = "";
    public static String SEC_CAMERA_ALIVE = "";
    public static String PACKAGE_FORMAT = "";
    public static String WIFI_NAME = "";

    // Reserved settings, "name:<title>,param:<value>" or a bare value.
    public static String resv1 = "";
    public static String resv2 = "";
    public static String resv3 = "";
    public static String resv4 = "";
    public static String resv5 = "";
    public static String resv6 = "";
    public static String resv7 = "";
    public static String resv8 = "";
    public static String resv9 = "";
    public static String resv10 = "";
    public static String resv11 = "";
    public static String resv12 = "";
    public static String resv13 = "";
    public static String resv14 = "";
    public static String resv15 = "";
    public static String resv16 = "";
}

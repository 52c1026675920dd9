package com.hikvision.automobile.constant;

import android.os.Environment;

/**
 * Fixed settings of the app. Every path ends with '/', because callers append a file name.
 */
public class Config {

    /**
     * Address of the dashcam. A run points the app at another device with -Ddevice.ip=...
     */
    public static final String DEVICE_IP = System.getProperty("device.ip", "192.168.42.1");

    /**
     * SSID prefixes of the dashcam's Wi-Fi access point (upper case; callers upper-case the SSID).
     */
    public static final String[] WIFI_PRE_LIST = {"HIK", "DASHCAM"};

    // Relative to the external storage root, for DownloadManager.setDestinationInExternalPublicDir.
    private static final String APP_DIR = "HikAutomobile/";
    public static final String NORMAL_DOWNLOAD_SUBPATH = APP_DIR + "normal/";
    public static final String EVENT_DOWNLOAD_SUBPATH = APP_DIR + "event/";
    public static final String IMG_DOWNLOAD_SUBPATH = APP_DIR + "image/";

    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String EXTERNAL_PATH = ROOT + APP_DIR;
    public static final String EXTERNAL_CONFIG_PATH = EXTERNAL_PATH + "config.txt";
    public static final String NORMAL_DOWNLOAD_PATH = ROOT + NORMAL_DOWNLOAD_SUBPATH;
    public static final String EVENT_DOWNLOAD_PATH = ROOT + EVENT_DOWNLOAD_SUBPATH;
    public static final String IMG_DOWNLOAD_PATH = ROOT + IMG_DOWNLOAD_SUBPATH;
    public static final String CACHE_PATH = EXTERNAL_PATH + "cache/";
    public static final String FIRMWARE_PATH = EXTERNAL_PATH + "firmware/";
}

package com.hikvision.automobile.constant;

import com.hikvision.automobile.R;

/**
 * Pages of the connection help shown while no device is connected: the id of each page's dot
 * and the page's image.
 */
public enum Help {
    TURN_ON_DEVICE(0x00FF0001, R.drawable.img_help_1),
    JOIN_DEVICE_WIFI(0x00FF0002, R.drawable.img_help_2),
    OPEN_APP(0x00FF0003, R.drawable.img_help_3);

    private final int mId;
    private final int mImage;

    Help(int id, int image) {
        mId = id;
        mImage = image;
    }

    public int getId() {
        return mId;
    }

    public int getImage() {
        return mImage;
    }
}

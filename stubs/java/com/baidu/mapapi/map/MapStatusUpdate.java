/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which draws no map in this build:
 * a change of the shown area (bounds fitted into width x height pixels).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    final LatLngBounds mBounds;
    final int mWidth;
    final int mHeight;

    MapStatusUpdate(LatLngBounds bounds, int width, int height) {
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
    }
}

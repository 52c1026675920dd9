/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which draws no map in this build:
 * an overlay the map keeps until it is removed.
 */
package com.baidu.mapapi.map;

public class Overlay {
    BaiduMap mMap;

    Overlay() {
    }

    public void remove() {
        if (mMap != null) {
            mMap.removeOverlay(this);
            mMap = null;
        }
    }
}

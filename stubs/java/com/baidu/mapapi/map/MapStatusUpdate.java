/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which draws no map in this build:
 * a change of the shown area, which nothing shows.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    MapStatusUpdate() {
    }
}

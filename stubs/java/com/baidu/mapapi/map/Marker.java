/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which draws no map in this build:
 * a marker overlay.
 */
package com.baidu.mapapi.map;

public final class Marker extends Overlay {
}

/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which draws no map in this build:
 * the geocoder answers reverse lookups from a table of places, stubs/baidu/places.txt (or the file the system
 * property geocoder.places names; format in the file), read at each lookup: the nearest place within 3 km gives
 * the address, else a RESULT_NOT_FOUND result without one. Answers come on the main thread; none after destroy().
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GeoCoder {
    private static final String TAG = "GeoCoder";
    private static final double RANGE_KM = 3, EARTH_KM = 6371;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnGetGeoCoderResultListener mListener;
    private volatile boolean mDestroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (mDestroyed || option == null || option.mLocation == null) {
            return false;
        }
        final String address = nearestPlace(option.mLocation);
        Log.d(TAG, "reverseGeoCode " + option.mLocation + ": " + address);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnGetGeoCoderResultListener listener = mListener;
                if (!mDestroyed && listener != null) {
                    ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                    result.mAddress = address;
                    if (address == null) {
                        result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                    }
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /** The address of the table's place nearest to the point, if within RANGE_KM; null otherwise. */
    private static String nearestPlace(LatLng point) {
        String address = null;
        double best = RANGE_KM;
        String table = System.getProperty("geocoder.places", "stubs/baidu/places.txt");
        try {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] f = line.split(",", 3);
                if (line.startsWith("#") || f.length < 3) {
                    continue;
                }
                double lat = Double.parseDouble(f[0]), lng = Double.parseDouble(f[1]);
                double dx = Math.toRadians(lng - point.longitude) * Math.cos(Math.toRadians(point.latitude));
                double km = EARTH_KM * Math.hypot(dx, Math.toRadians(lat - point.latitude));
                if (km <= best) {
                    best = km;
                    address = f[2].trim();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + table, e);
        }
        return address;
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}

package com.valsaro.pr.eventcollector.utils;

import android.util.Log;

/**
 * Log lines of the connection SDK and its event collector, under one tag.
 */
public final class CsdkLog {
    public static final String TAG = "CSDK";

    private CsdkLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}

package com.valsaro.pr.analyticssdk.utils;

import android.util.Log;

/**
 * Log lines of the analytics SDK, under one tag.
 */
public final class AnalyticsSdkLog {
    public static final String TAG = "AnalyticsSdk";

    private AnalyticsSdkLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}

package com.valsaro.pr.analyticssdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The analytics SDK's own preferences: the time of the first launch after install and of the
 * latest launch (epoch milliseconds). init must run before the other calls.
 */
public final class AnalyticsPrefs {
    public static final String PREFS_NAME = "com.valsaro.analyticssdk_prefs";
    public static final String FIRST_LAUNCH_TIME = "first_launch_time";
    public static final String LAST_LAUNCH_TIME = "last_launch_time";

    private static SharedPreferences prefs;

    private AnalyticsPrefs() {
    }

    public static synchronized void init(Context context) {
        if (prefs == null && context != null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /** 0 when no first launch was recorded yet. */
    public static long getFirstLaunchTime() {
        return prefs().getLong(FIRST_LAUNCH_TIME, 0L);
    }

    public static void saveFirstLaunchTime() {
        prefs().edit().putLong(FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }

    public static void saveLastLaunchTime() {
        prefs().edit().putLong(LAST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs() {
        if (prefs == null) {
            throw new IllegalStateException("AnalyticsPrefs.init must be called first");
        }
        return prefs;
    }
}

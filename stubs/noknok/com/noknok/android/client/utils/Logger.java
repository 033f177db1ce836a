/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls (and the stand-in's own logging).
 */
package com.noknok.android.client.utils;

import android.util.Log;

/** The client library's log switch; off until the app turns it on. */
public final class Logger {
    private static volatile boolean logEnabled;

    private Logger() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void i(String tag, String message) {
        if (logEnabled) {
            Log.i(tag, message);
        }
    }
}

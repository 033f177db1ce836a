/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls.
 */
package com.noknok.android.client.utils;

import android.app.Activity;

/** The caller's activity for the duration of one client call; finish releases it. */
public final class ActivityProxy {
    private Activity activity;

    private ActivityProxy(Activity activity) {
        this.activity = activity;
    }

    public static ActivityProxy createFromActivity(Activity activity) {
        return new ActivityProxy(activity);
    }

    public synchronized void finish() {
        activity = null;
    }
}

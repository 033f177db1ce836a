/*
 * Implements EmptyListener and keeps the activity it was built with; the activity passes one to
 * its CookieWatcher.
 */
package com.valsaro.forgotpassword.webview;

import app.auth.EmptyListener;

public final class CookieWatcherListener implements EmptyListener {
    public final WebViewActivity activity;
    public CookieWatcherListener(WebViewActivity a) {
        activity = a;
    }


};

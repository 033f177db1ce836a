package com.valsaro.signupsdk.view;

import app.auth.SessionListener;

/**
 * Session listener bound to the {@link SignUpWebViewActivity}.
 */

public final class WebViewBridge implements SessionListener {
    /**
     * Holds the activity that the CookieWatcher's session events belong to.
     */
    public final SignUpWebViewActivity activity;
    public WebViewBridge(SignUpWebViewActivity activity) {
        this.activity = activity;
    }
}

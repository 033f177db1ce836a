/*
 * Wraps the login activity as a LoginFlowListener so it can be given to CookieWatcher.
 */
package com.valsaro.fallbackloginsdk.view;

import app.auth.LoginFlowListener;

public final class ActivityBridge implements LoginFlowListener {

    public final FallbackLoginWebViewActivity activity;

    public ActivityBridge(FallbackLoginWebViewActivity arg) {
        this.activity = arg;
    }
}

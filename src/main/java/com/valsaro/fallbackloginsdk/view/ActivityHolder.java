/*
 * Wraps the login activity as a FallbackLoginCallback for the chrome client that the activity
 * creates.
 */
package com.valsaro.fallbackloginsdk.view;

import app.auth.FallbackLoginCallback;

public final class ActivityHolder implements FallbackLoginCallback {

    public final FallbackLoginWebViewActivity activity;

    public ActivityHolder(FallbackLoginWebViewActivity arg) {
        this.activity = arg;
    }

}

/*
 * Implements ForgotPasswordHost by exposing the WebViewActivity it was built with; the activity
 * hands one to its chrome client.
 */
package com.valsaro.forgotpassword.webview;

import app.auth.ForgotPasswordHost;

public final class ChromeClientProvider implements ForgotPasswordHost {
    public final WebViewActivity activity;
    public ChromeClientProvider(WebViewActivity a) {
        activity = a;
    }
};

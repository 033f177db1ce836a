/*
 * Turns a server error from the web view client into a view-model error report, then finishes the
 * activity. The description may be a JSON body: a non-zero statusCode in it replaces the raw error
 * code, and a non-blank error_description replaces the description. A body that does not parse is
 * logged and used as it stands.
 */
package com.valsaro.forgotpassword.webview;

import app.auth.ServerErrorHandler;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerErrorListener implements ServerErrorHandler {
    public final WebViewActivity activity;
    public ServerErrorListener(WebViewActivity a) {
        activity = a;
    }


    @Override
    public final void onServerError(int errorCode, String description, String failingUrl) {
        AsdkLog.e("Server error errorCode = " + errorCode + ", description = " + description);
        // Zero means no status code was found, so the raw errorCode is reported instead.
        int statusCode = 0;
        try {
            // A plain-text description throws here; only a log follows and statusCode stays 0.
            JSONObject json = new JSONObject(description);

            if (json.has("statusCode")) {
                statusCode = json.getInt("statusCode");
            }

        } catch (JSONException e) {
            AsdkLog.e(e, "unexpected JSON can't be parsed");
        }
        // Prefer the server's error_description when the body carries a non-empty one
        try {
            JSONObject json = new JSONObject(description);
            if (json.has("error_description")) {
                String errorDescription = json.getString("error_description").trim();
                if (!errorDescription.isEmpty()) {
                    description = errorDescription;
                }
            }
        } catch (JSONException e) {
            AsdkLog.e(e, "unexpected JSON can't be parsed");
        }
        // Example: errorCode -2 with description {"statusCode":400,"error_description":" bad token
        // "} reports 400 with "bad token"; with description "timeout" it reports -2 with
        // "timeout".
        if(statusCode != 0) {
            activity.viewModel.reportServerError(statusCode, description, failingUrl);
        }else {
            activity.viewModel.reportServerError(errorCode, description, failingUrl);
        }
        AsdkLog.d("onReceivedError, finish()");
        activity.finish();
    }
};

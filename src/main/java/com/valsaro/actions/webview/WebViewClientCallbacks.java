/*
 * Relays events from the web client to a WebViewActivity. It logs and forwards load errors, passes
 * non-empty authorization codes to the activity's view model and may then finish the task, drives
 * the progress bar, logs cookies around each page load, and opens links in an outside viewer. Two
 * activity flags act as one-shot switches: sessionActive is set before the first page load and
 * canFinish after the first completed load, and neither is reset here.
 */
package com.valsaro.actions.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.web.ASDKWebViewClient;

public final class WebViewClientCallbacks implements ASDKWebViewClient.ActivityInterface {
    public final WebViewActivity activity;

    public WebViewClientCallbacks(WebViewActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        AsdkLog.e("Actions Activity Server error errorCode = " + errorCode + ", description = " + description);
        activity.returnError(errorCode, description, failingUrl);
    }

    @Override
    public void returnAuthorizationCode(String code) {
        // An empty code is ignored outright, so it is neither handed to the view model nor able to
        // finish the task.
        if (!code.isEmpty()) {
            activity.viewModel.handleAuthorizationCode(code);
            // An auth code flow or a 303 status in the response ends the web flow
            if (RunTimeVariables.getInstance().isAuthCode() || code.contains("\"statusCode\":303")) {
                AsdkLog.d("onReceivedSuccess, finish()");
                activity.finishTask();
            }
        }
    }


    @Override
    public void loading(int newProgress) {
        // Only the values 0 and 100 change visibility; values in between keep the last state. For
        // example, 0 shows the bar, 45 leaves it shown, and 100 hides it.
        if (newProgress == 0) {
            activity.progressBar.setVisibility(View.VISIBLE);

        } else if (newProgress == 100) {
            // INVISIBLE hides the bar but keeps its layout space, unlike GONE.
            activity.progressBar.setVisibility(View.INVISIBLE);
        }
        // The progress is stored after the visibility check, which reads only the new value.
        activity.progressBar.setProgress(newProgress);
    }

    @Override
    public void afterPageLoad(String url) {
        AsdkLog.v("CookieWatcher: afterLoad");
        AsdkLog.v("<<<<<<<<<<<< RESPONSE");
        // Cookies are logged for the web view's current URL, not for the url argument.
        activity.cookieWatcher.logCookies(activity.webView.getUrl());
        AsdkLog.v("<<<<<<<<<<<<");
        // The guard limits the log line to the first completed load, and from then on canFinish
        // stays true.
        if (!activity.canFinish) {
            AsdkLog.d("Actions Activity Analytics Event Triggered for After page load");
            activity.canFinish = true;
        }
    }

    @Override
    public void beforePageLoad(String url) {
        if (!activity.sessionActive) {
            AsdkLog.d("Actions Activity Analytics Event Triggered for before page load");
            activity.sessionActive = true;
        }
        AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
        AsdkLog.v(">>>>>>>>>>>> REQUEST");
        activity.cookieWatcher.logCookies(url);
        AsdkLog.v(">>>>>>>>>>>>");
    }

    @Override
    public void contactUsBrowser(String url) throws ASDKException {
        try {
            // A parse failure, or no activity to handle the view intent, is caught below and
            // passed to the exception handler instead of leaving this block.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            // When the exception has no message, the log line falls back to "No message".
            AsdkLog.e(String.format("%s %s, %s", "Actions Activity ", "ActivityNotFoundException", e.getMessage() == null ? "No message" : e.getMessage()));
            ExceptionHandler.getInstance().handleSystemException(e, "ActivityNotFoundException");
        }
    }

    @Override
    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }
}

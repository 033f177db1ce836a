/*
 * Receives web-view events for the fallback login activity and turns them into progress-bar
 * updates, session-action reports and calls to the activity's static response listener. A load
 * error records a "failed" report and always reaches the listener's onError. A returned response
 * records a "success" report and resolves the user id. It is then parsed as an auth code or an
 * access token, depending on the runtime access-token flag, or handed to the login flow when it
 * carries status 303. Apart from an ignored empty response, both paths finish the activity. The
 * cookie hooks log cookies before and after each page load.
 */
package com.valsaro.fallbackloginsdk.view;

import app.auth.SdkContextHolder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.datsdk.internal.InternalRequestAgentKt;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.model.FallbackLoginError;
import com.valsaro.ras.utils.Utility;
import com.valsaro.ras.web.ASDKWebViewClient;
import com.valsaro.remmodule.GenerateRemReport;

import java.util.HashMap;

import kotlin.Pair;

import org.json.JSONObject;

public final class FallbackLoginWebViewCallback implements ASDKWebViewClient.ActivityInterface {
    /**
     * The owning activity; each callback works through it: its progress bar, session-action
     * builder and list, preferences, cookie watcher and web view.
     */
    public final FallbackLoginWebViewActivity activity;

    public FallbackLoginWebViewCallback(FallbackLoginWebViewActivity activity) {
        this.activity = activity;
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public void loading(int progress) {
        // Progress 0 marks a new load and makes the bar visible; 100 hides it.
        if (progress == 0) {
            this.activity.progressBar.setVisibility(View.VISIBLE);
        } else if (progress == 100) {
            this.activity.progressBar.setVisibility(View.INVISIBLE);
        }
        // The value is set for every progress, including 0 and 100, after any visibility change.
        this.activity.progressBar.setProgress(progress);
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public void onReceivedError(int statusCode, String error, String failingUrl) {
        // The error object is built before the try block, so the listener still gets it even if
        // building the report throws.
        FallbackLoginError errorResponse = FallbackLoginError.fromJson(error);
        errorResponse.setFailingUrl(failingUrl);
        errorResponse.setAccessToken(RunTimeVariables.getInstance().isAccessToken());
        try {
            // Marks the shared report parameters as failed before this error's session action is
            // added.
            GenerateRemReport.getPrimaryAppParams(SdkContextHolder.getContext()).setStatus("failed");
            SessionAction.Builder builder = this.activity.sessionActionBuilder;
            String httpStatus;
            // A status of -1 is reported as "500"; any other code is passed through as text, so
            // 404 becomes "404".
            if (statusCode == -1) {
                httpStatus = "500";
            } else {
                httpStatus = String.valueOf(statusCode);
            }
            builder.addExtraAction(new Pair("apiHttpStatus", httpStatus));
            // The request's OAuth parameters are serialized to a JSON string for the report body.
            String oauthStr = new JSONObject(this.activity.apiRequest.getOauthParameters()).toString();
            SessionAction sessionAction = GenerateRemReport.buildApiResponseBody(builder, error, oauthStr, this.activity.networkTime.getSystemOrCachedTime(), failingUrl, SdkContextHolder.getContext());
            this.activity.sessionActionList.add(sessionAction);
            // The error carries the whole accumulated action list, including the action just
            // added.
            errorResponse.setSessionActions(this.activity.sessionActionList);
            GenerateRemReport.addSessionAction(this.activity, sessionAction, SdkContextHolder.getContext());
            this.activity.addWebCloseAction();
        } catch (Exception e) {
            // Reporting failures are only logged; the listener call and finish below still run.
            AsdkLog.d(e);
        }
        FallbackLoginWebViewActivity.responseListener.onError(errorResponse);
        this.activity.finish();
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public void returnAuthorizationCode(String response) {
        String userId;
        // An empty response is dropped: no report, no listener call, and the activity stays open.
        if (response.isEmpty()) {
            return;
        }
        try {
            GenerateRemReport.getPrimaryAppParams(SdkContextHolder.getContext()).setStatus("success");
            this.activity.sessionActionBuilder.addExtraAction(new Pair("apiHttpStatus", "200"));
            String oauthStr = new JSONObject(this.activity.apiRequest.getOauthParameters()).toString();
            // The success path passes an empty failing URL where the error path passes the real
            // one.
            SessionAction sessionAction = GenerateRemReport.buildApiResponseBody(this.activity.sessionActionBuilder, response, oauthStr, this.activity.networkTime.getSystemOrCachedTime(), "", SdkContextHolder.getContext());
            this.activity.sessionActionList.add(sessionAction);
            GenerateRemReport.addSessionAction(this.activity, sessionAction, SdkContextHolder.getContext());
            this.activity.addWebCloseAction();
        } catch (Exception e) {
            // A reporting failure is logged and response handling continues.
            AsdkLog.d(e.getMessage());
        }
        try {
            // A "not me" login uses the runtime user id; otherwise the id comes from preferences,
            // and a missing one throws a NULL_VALUE exception that is caught just below.
            RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
            if (runTimeVariables.isNotMeUser()) {
                userId = runTimeVariables.getNotMeUserId();
            } else {
                userId = this.activity.rasPrefs.readString("com.valsaro.userId", null);
                if (userId == null) {
                    throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "User id is null");
                }
            }
        } catch (ASDKException e) {
            // Without a user id, nothing is parsed and the listener's onSuccess is never called.
            this.activity.handleError(e);
            this.activity.finish();
            return;
        }
        // With the access-token flag off, any non-empty response is treated as an auth code,
        // whatever it contains.
        if (!RunTimeVariables.getInstance().isAccessToken()) {
            try {
                AuthCodeResponse rasAuthCodeResponse = Utility.parseRasAuthCodeResponse(userId, response, this.activity.sessionActionList, this.activity.rasPrefs);
                Response authResponse = new Response(rasAuthCodeResponse);
                FallbackLoginWebViewActivity.responseListener.onSuccess(authResponse);
            } catch (Exception e) {
                this.activity.handleError(e);
            }
        } else if (response.contains("access_token")) {
            try {
                AccessTokenResponse accessTokenResponse = Utility.parseRasAccessTokenResponse(userId, response, this.activity.sessionActionList, this.activity.rasPrefs, this.activity.datToken);
                Response tokenResponse = new Response(accessTokenResponse);
                if (accessTokenResponse.getAccessToken() != null) {
                    HashMap<String, String> idTokens = accessTokenResponse.getAccessToken().getIdTokens();
                    RunTimeVariables runTimeVariables = RunTimeVariables.getInstance();
                    // Push values are checked with the direct id token, and only when that token
                    // is present.
                    String directIdToken = idTokens.get("id_token.direct");
                    // Push values are only checked for the primary (non "not me") user
                    if (!runTimeVariables.isNotMeUser() && directIdToken != null) {
                        InternalRequestAgentKt.InternalRequestAgent(runTimeVariables.getClientId(),
                                Environment.valueOf(runTimeVariables.getEnvironment())).checkPushValues(directIdToken, "passwordAuth");
                    }
                }
                FallbackLoginWebViewActivity.responseListener.onSuccess(tokenResponse);
            } catch (Exception e) {
                this.activity.handleError(e);
            }
        } else if (response.contains("\"statusCode\":303")) {
            this.activity.loginFlow.handleSprintUsers(response, userId, this.activity.sessionActionList, FallbackLoginWebViewActivity.responseListener);
        }
        // Reached after every branch that did not return early, including parse failures passed to
        // handleError.
        this.activity.finish();
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public void contactUsBrowser(String url) {
        try {
            // Opens the URL in whatever app handles ACTION_VIEW; any failure, not only a missing
            // handler, is logged and not rethrown.
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            this.activity.startActivity(webIntent);
        } catch (Exception e) {
            AsdkLog.e("ActivityNotFoundException: " + e.getMessage());
        }
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public void beforePageLoad(String url) {
        AsdkLog.v("CookieWatcher: beforeLoad(\"" + url + "\")");
        AsdkLog.v(">>>>>>>>>>>> REQUEST");
        // Logs the cookies that apply to the URL about to load.
        this.activity.cookieWatcher.logCookies(url);
        AsdkLog.v(">>>>>>>>>>>>");
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public void afterPageLoad(String url) {
        AsdkLog.v("CookieWatcher: afterLoad");
        AsdkLog.v("<<<<<<<<<<<< RESPONSE");
        // Logs cookies for the web view's current URL, not the url argument, which can differ
        // after a redirect.
        this.activity.cookieWatcher.logCookies(this.activity.webView.getUrl());
        AsdkLog.v("<<<<<<<<<<<<");
    }

    @Override // com.valsaro.ras.web.ASDKWebViewClient.ActivityInterface
    public Context getApplicationContext() {
        // Returns the activity itself as the context.
        return this.activity;
    }
}

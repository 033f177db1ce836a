/*
 * Receives the outcome of the sign-up web flow for one SignUpWebViewActivity and turns it into REM
 * reports and calls on the activity's static response listener. It reads and updates the
 * activity's public state directly: the session action builder and list, request, preferences and
 * web client. A non-empty success is recorded with status 200. It is then either parsed into an
 * auth-code response or, in access-token mode, handed to the web client for a 303 branch or an
 * asynchronous token request. An error is recorded with status 500.
 */
package com.valsaro.signupsdk.view;

import app.auth.LoginEventListener;

import android.view.View;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.signupsdk.model.SignUpError;

import kotlin.Pair;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

/**
 * This class provides success and error report events post the SignUp process.
 */
public final class SignUpResponseHandler implements LoginEventListener {

    public final SignUpWebViewActivity activity;

    public SignUpResponseHandler(SignUpWebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * An empty response does nothing, leaving the activity open. A failed UserInfo lookup is only
     * logged, so model may be null and the msisdn passed on below becomes null.
     */
    public final void onSignUpSuccess(String response) {
        UserInfo model = null;
        try {
            model = UserInfo.getInstance(activity.getApplicationContext());
        } catch (Exception ex) {
            AsdkLog.e(ex);
        }
        if (!response.isEmpty()) {
            try {
                // REM recording failures are logged at debug level and do not stop the listener
                // call that follows.
                GenerateRemReport.getPrimaryAppParams(activity.viewModel.getRemPrefs()).setStatus("success");
                activity.sessionActionBuilder.addExtraAction(new Pair("apiHttpStatus", "200"));
                String url_params = new JSONObject(activity.apiRequest.getOauthParameters()).toString();
                SessionAction apiSessionAction = GenerateRemReport.buildApiResponseBody(
                        activity.sessionActionBuilder,
                        response,
                        url_params,
                        activity.networkTime.getSystemOrCachedTime(),
                        "",
                        activity.viewModel.getRemPrefs()
                );
                // The api action is added before recordCloseAction(false) appends the web_close
                // action, so the parsing below receives both, in that order.
                activity.sessionActions.add(apiSessionAction);
                GenerateRemReport.addSessionAction(activity, apiSessionAction, activity.viewModel.getRemPrefs());
                activity.recordCloseAction(false);
            } catch (Exception exx) {
                AsdkLog.d(exx.getMessage());
            }

            if (!RunTimeVariables.getInstance().isAccessToken()) {
                // With no listener the method returns without finishing the activity.
                if (SignUpWebViewActivity.responseListener == null) {
                    return;
                }

                try {
                    String msisdn = model != null ? model.getMsisdn() : null;
                    AuthCodeResponse authCodeResponse
                            = Utility.parseRasAuthCodeResponse(msisdn, response, activity.sessionActions, activity.rasPrefs);
                    Response authCodeApiResponse
                            = new Response(authCodeResponse);
                    SignUpWebViewActivity.responseListener.onSuccess(authCodeApiResponse);
                } catch (Exception ex) {
                    AsdkLog.e(ex);
                    // Parsing or listener failures reach the same listener as an error, and the
                    // activity finishes either way.
                    SignUpWebViewActivity.responseListener.onError(ex);
                }
                activity.finish();
            } else {
                if (SignUpWebViewActivity.responseListener == null) {
                    return;
                }
                // Matches the exact text "statusCode":303 in the raw body, with no space after the
                // colon; such responses go to handleSprintUsers instead of a token request.
                if (response.contains("\"statusCode\":303")) {
                    String msisdn = null;
                    if (model != null) {
                        msisdn = model.getMsisdn();
                    }
                    activity.authController.handleSprintUsers(response, msisdn, activity.sessionActions, SignUpWebViewActivity.responseListener);
                    activity.finish();
                } else {
                    // The loading bar stays visible until finishLoading, passed to transform,
                    // hides it and finishes the activity; the subscription is kept so onDestroy
                    // can dispose it.
                    activity.loadingBar.setVisibility(View.VISIBLE);
                    AsdkLog.d("AccessToken call for SignUp webFlow");
                    Disposable disp
                            = activity.authController.saveSessionAndRequestAccessToken(response, SignUpWebViewActivity.responseListener, "passwordAuth")
                            .transform(this::finishLoading).subscribe();
                    activity.disposables.add(disp);
                }
            }
        }
    }

    /**
     * Parse failures are only logged, leaving signUpError null, which selects the generic server
     * error below.
     */
    public final void onSignUpError(String error, String url) {
        SignUpError signUpError = null;
        try {
            signUpError = SignUpError.fromJson(error);
        } catch (Exception ex) {
            AsdkLog.e(ex);
        }
        if (signUpError != null) {
            signUpError.setFailingUrl(url);
            // Marks the error with the access-token mode current when it arrived.
            signUpError.setAccessToken(RunTimeVariables.getInstance().isAccessToken());
        }
        try {
            GenerateRemReport.getPrimaryAppParams(activity.viewModel.getRemPrefs()).setStatus("failed");
            activity.sessionActionBuilder.addExtraAction(new Pair("apiHttpStatus", "500"));
            String url_params = new JSONObject(activity.apiRequest.getOauthParameters()).toString();
            SessionAction apiSessionAction = GenerateRemReport.buildApiResponseBody(
                    activity.sessionActionBuilder,
                    error,
                    url_params,
                    activity.networkTime.getSystemOrCachedTime(),
                    url,
                    activity.viewModel.getRemPrefs()
            );
            GenerateRemReport.addSessionAction(activity, apiSessionAction, activity.viewModel.getRemPrefs());
            // Unlike the success path, the api action is not added to sessionActions, and
            // recordCloseAction(true) empties that list.
            activity.recordCloseAction(true);
        } catch (Exception ex) {
            AsdkLog.d(ex.getMessage());
        }

        if (SignUpWebViewActivity.responseListener != null) {
            if (signUpError!=null){
                SignUpWebViewActivity.responseListener.onError(signUpError);
            }else {
                // For a failure at url U, the listener gets "Signup failed for Invalid URL: U"
                // with the SERVER_ERROR_EXCEPTION code.
                String errorDetail = "Signup failed for Invalid URL: " + url;
                ServiceException.ServerErrorException signUpError1 = new ServiceException.ServerErrorException(ExceptionCode.SERVER_ERROR_EXCEPTION.getErrorCode(),errorDetail);
                SignUpWebViewActivity.responseListener.onError(signUpError1);
            }
        }
        // Finishes even when no listener is set.
        activity.finish();
    }

    private void finishLoading() {
        activity.loadingBar.setVisibility(View.GONE);
        activity.finish();
    }
}

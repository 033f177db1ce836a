/*
 * Starts the forgot-password web view and passes its result on to the waiting callback listeners.
 * launchForgotPasswordPage checks its arguments, stores the listener and starts WebViewActivity
 * with the DAT, user id, copied OAuth params and flow flag. The two public entry points differ
 * only in that flag. As a RasResponseListener, the shared instance passes each success, error or
 * exception to every stored listener and then clears the list. So a listener registered once gets
 * one result.
 */
package com.valsaro.forgotpassword;

import app.auth.RasResponseListener;
import app.auth.Strings2;

import android.content.Context;
import android.content.Intent;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.forgotpassword.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ForgotPasswordAgentImpl implements ForgotPasswordAgent, RasResponseListener {
    /**
     * Created on the first getInstance call and reused afterwards, so every launch shares one
     * listener list.
     */
    public static ForgotPasswordAgentImpl instance;
    /**
     * Holds ForgotPasswordResponseCallbackListener objects waiting for a result. Several launches
     * before any result queue several listeners, and the next result reaches all of them.
     */
    public final ArrayList listeners = new ArrayList();

    public static ForgotPasswordAgent getInstance() {
        if (instance == null) {
            instance = new ForgotPasswordAgentImpl();
        }
        return instance;
    }

    @Override // com.valsaro.forgotpassword.ForgotPasswordAgent
    public void showForgotPasswordPageAccessToken(Context context, String dat, String userId, Map<String, String> oAuthParams, ForgotPasswordResponseCallbackListener forgotPasswordResponseCallbackListener) throws ASDKException {
        // Access-token flow: the auth-code flag is false, so the runtime flag and the "isAuthCode"
        // extra are false.
        launchForgotPasswordPage(context, dat, userId, oAuthParams, forgotPasswordResponseCallbackListener, false);
    }

    @Override // com.valsaro.forgotpassword.ForgotPasswordAgent
    public void showForgotPasswordPageAuthCode(Context context, String dat, String userId, Map<String, String> oAuthParams, ForgotPasswordResponseCallbackListener forgotPasswordResponseCallbackListener) throws ASDKException {
        launchForgotPasswordPage(context, dat, userId, oAuthParams, forgotPasswordResponseCallbackListener, true);
    }

    /**
     * Checks run in order: context, then oAuthParams, then listener, and the first null decides
     * the message. A null context with null params reports "Context is missing". dat and userId
     * are not checked and may go into the intent as null.
     */
    public final void launchForgotPasswordPage(Context context, String dat, String userId, Map oAuthParams, ForgotPasswordResponseCallbackListener forgotPasswordResponseCallbackListener, boolean isAuthCodeFlow) throws ASDKException {
        if (context != null) {
            if (oAuthParams != null) {
                if (forgotPasswordResponseCallbackListener != null) {
                    AsdkLog.d("Hold forgot password callback listener");
                    // The listener is added before the web view check and is removed again if no
                    // web view exists.
                    listeners.add(forgotPasswordResponseCallbackListener);
                    AsdkLog.d("Make an attempt to get DAT token");
                    // The params are copied into a HashMap because putExtra needs a Serializable
                    // value, and a plain Map is not one.
                    HashMap hashMap = new HashMap(oAuthParams);
                    if (DeviceUtils.isWebViewUsable(context)) {
                        // These global runtime flags are set before the activity starts, so the
                        // web view flow reads this launch's mode.
                        RunTimeVariables.getInstance().setAuthCode(isAuthCodeFlow);
                        RunTimeVariables.getInstance().setClearCache(true);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.putExtra("isAuthCode", isAuthCodeFlow);
                        intent.putExtra("dat_token", dat);
                        intent.putExtra("oAuthParams", hashMap);
                        intent.putExtra("user_id", userId);
                        // Needed when the context is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }
                    // Without this removal, a failed launch would leave a listener that a later,
                    // unrelated result would still reach.
                    listeners.remove(forgotPasswordResponseCallbackListener);
                    throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_WEB_VIEW, "webview not installed");
                }
                throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Callback listener is missing");
            }
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "oAuthParams are missing");
        }
        throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Context is missing");
    }

    @Override // app.auth.RasResponseListener
    public void onSuccess(Response response) {
        AsdkLog.d("Forgot password agent updated with success");
        AsdkLog.d("Callback listeners are updated with success response");
        // Every waiting listener gets the same response, then the list is emptied. A listener that
        // throws stops the loop before the clear, so the rest of the list stays stored.
        if (listeners != null) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ForgotPasswordResponseCallbackListener) it.next()).onSuccess(response);
            }
            listeners.clear();
        }
    }

    @Override // app.auth.RasResponseListener
    public void onError(int code, String description, String origin) {
        AsdkLog.d(Strings2.concat("Forgot password agent updated with error message: ", description));
        AsdkLog.d("Callback listeners are updated with error response");
        if (listeners != null) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ForgotPasswordResponseCallbackListener) it.next()).onError(code, description, origin);
            }
            listeners.clear();
        }
    }

    @Override // app.auth.RasResponseListener
    public void onError(Exception exception) {
        AsdkLog.e(exception, "Forgot password agent updated with exception");
        AsdkLog.e("Callback listeners are updated with exception");
        if (listeners != null) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ForgotPasswordResponseCallbackListener) it.next()).onError(exception);
            }
            listeners.clear();
        }
    }
}

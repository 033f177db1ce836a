package com.valsaro.fallbackloginsdk;

import android.content.Context;
import android.content.Intent;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;
import com.valsaro.fallbackloginsdk.listener.FallbackResponseListener;
import com.valsaro.fallbackloginsdk.view.FallbackLoginWebViewActivity;

/**
 * Opens the fallback login web page (FallbackLoginWebViewActivity) for an access token or an auth code. The page reads the request
 * from the "apiRequest" extra and reports to the listener held in FallbackLoginWebViewActivity.responseListener.
 */
public class FallbackLoginAgentImpl {
    public static FallbackLoginAgentImpl instance;

    public static FallbackLoginAgentImpl getInstance() {
        if (instance == null) {
            instance = new FallbackLoginAgentImpl();
        }
        return instance;
    }

    public void showAccessTokenFallbackLogin(Context context, String clientId, FallbackLoginAPIRequest request, FallbackResponseListener listener) throws ASDKException {
        launch(context, clientId, request, listener, true);
    }

    public void showAuthCodeFallbackLogin(Context context, String clientId, FallbackLoginAPIRequest request, FallbackResponseListener listener) throws ASDKException {
        launch(context, clientId, request, listener, false);
    }

    /**
     * Checks context, request and listener in that order; the first missing one throws a
     * NULL_VALUE exception. Without a usable web view it throws NO_WEB_VIEW.
     */
    public final void launch(Context context, String clientId, FallbackLoginAPIRequest request, FallbackResponseListener listener, boolean accessToken) throws ASDKException {
        if (context == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Context is missing");
        }
        if (request == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Request is missing");
        }
        if (listener == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Callback listener is missing");
        }
        if (!DeviceUtils.isWebViewUsable(context)) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_WEB_VIEW, "webview not installed");
        }
        AsdkLog.d("Hold fallback login callback listener");
        FallbackLoginWebViewActivity.responseListener = listener;
        RunTimeVariables.getInstance().setAccessToken(accessToken);
        Intent intent = new Intent(context, FallbackLoginWebViewActivity.class);
        intent.putExtra("apiRequest", request);
        // the callers hand the DAT in as clientId; the page sends it as its authorization
        intent.putExtra("datToken", clientId);
        // FLAG_ACTIVITY_NEW_TASK, needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

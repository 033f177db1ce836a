package com.valsaro.fallbackloginsdk.listener;

import com.valsaro.commonssdk.utils.Response;
import com.valsaro.fallbackloginsdk.model.FallbackLoginError;

/**
 * Result of the fallback login web page (FallbackLoginWebViewActivity): the token or auth code on
 * success, the page's error, or an exception.
 */
public interface FallbackResponseListener {

    void onSuccess(Response response);

    void onError(FallbackLoginError fallbackLoginError);

    void onError(Exception exception);
}

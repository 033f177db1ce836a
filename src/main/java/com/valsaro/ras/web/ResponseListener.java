package com.valsaro.ras.web;

import com.valsaro.commonssdk.utils.Response;

/**
 * Receives the outcome of a RAS web flow (ASDKWebViewClient): the parsed response, or the
 * exception that ended it.
 */
public interface ResponseListener {
    void onSuccess(Response response);

    void onError(Exception exception);
}

package com.valsaro.actions;

import com.valsaro.commonssdk.utils.Response;

/**
 * Result of a server-action page (ActionsAgent.showServerActionPage / showBioServerActionPage):
 * the response on success, a server error with its code, message and failing URL, or an exception.
 */
public interface ResponseCallbackListener {

    void onSuccess(Response response);

    void onError(int errorCode, String message, String failUrl);

    void onError(Exception exception);
}

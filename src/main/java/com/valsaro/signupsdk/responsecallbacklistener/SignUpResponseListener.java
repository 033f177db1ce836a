package com.valsaro.signupsdk.responsecallbacklistener;

import com.valsaro.commonssdk.utils.Response;
import com.valsaro.signupsdk.model.SignUpError;

/**
 * Result of the sign-up web page (SignUpWebViewActivity): the token or auth code on success, the
 * page's error, or an exception.
 */
public interface SignUpResponseListener extends com.valsaro.ras.web.ResponseListener {

    void onSuccess(Response response);

    void onError(SignUpError signUpError);

    void onError(Exception exception);
}

package app.auth;

import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.signupsdk.model.SignUpAPIRequest;

/**
 * Builds the sign-up page URL: the environment's sign-up page (environment config
 * "API_WEBVIEW_SIGN_UP") with the request's OAuth parameters and the user as login_hint.
 */
public final class SignUpUrlBuilder {
    public static final String CONFIG_KEY = "API_WEBVIEW_SIGN_UP";

    private SignUpUrlBuilder() {
    }

    public static String build(SignUpAPIRequest request, String environment, boolean accessToken) throws ASDKException {
        if (request == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Request is missing");
        }
        String page = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(environment, CONFIG_KEY);
        AsdkLog.d("Sign-up page for " + (accessToken ? "access token" : "auth code"));
        return WebUrls.withQuery(page, request.getOauthParameters(), request.getUserId());
    }
}

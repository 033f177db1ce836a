package app.auth;


import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fallbackloginsdk.model.FallbackLoginAPIRequest;


/**
 * Builds the fallback login page URL: the environment's fallback login page
 * (environment config "API_WEBVIEW_FALLBACK_LOGIN") with the request's OAuth parameters and the
 * user as login_hint.
 */
public final class FallbackUrlBuilder {
    public static final String CONFIG_KEY = "API_WEBVIEW_FALLBACK_LOGIN";

    private FallbackUrlBuilder() {
    }

    public static String build(FallbackLoginAPIRequest request, String environment, boolean accessToken) throws ASDKException {
        if (request == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "Request is missing");
        }
        String page = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(environment, CONFIG_KEY);
        AsdkLog.d("Fallback login page for " + (accessToken ? "access token" : "auth code"));
        return WebUrls.withQuery(page, request.getOauthParameters(), request.userId);
    }
}

package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Logs whether a token arrived, never the token itself.
 */
public final class AccessTokenLogger implements rh.c_2 {
    @Override
    public final void accept(Object obj) {
        AsdkLog.v("basAuthAccessToken: AccessToken: " + (((AccessTokenResponse) obj).getAccessToken() != null ? "received" : "null"));
    }
}

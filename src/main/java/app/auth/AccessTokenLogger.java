/*
 * Logs at verbose level whether an access-token response carries a token, writing only "received"
 * or "null" so the token value itself is not written to the log.
 */
package app.auth;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class AccessTokenLogger implements Consumer {
    @Override
    public final void accept(Object obj) {
        AsdkLog.v("basAuthAccessToken: AccessToken: " + (((AccessTokenResponse) obj).getAccessToken() != null ? "received" : "null"));
    }
}

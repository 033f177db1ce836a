package app.auth;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Logs the auth code at verbose level.
 */
public final class AuthCodeLogger implements app.functions.Consumer2 {
    @Override
    public final void accept(Object obj) {
        AsdkLog.v("basAuthCode: AuthCode: " + ((AuthCodeResponse) obj).getAuthCode());
    }
}

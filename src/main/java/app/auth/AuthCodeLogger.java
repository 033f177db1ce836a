package app.auth;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Logs receipt of the auth code at verbose level.
 */
public final class AuthCodeLogger implements io.reactivex.functions.Consumer {
    @Override
    public final void accept(Object obj) {
        AsdkLog.v("basAuthCode: AuthCode present: " + (((AuthCodeResponse) obj).getAuthCode() != null));
    }
}

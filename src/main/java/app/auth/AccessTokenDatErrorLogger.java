package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import rh.c_2;

/**
 * Logs DAT errors seen during the access token flow.
 */
public final class AccessTokenDatErrorLogger implements c_2 {
    public AccessTokenDatErrorLogger() {
    }

    @Override
    public final void accept(Object obj) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) obj, new StringBuilder("AccessToken -> get dat error: ")));
    }
}

package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import rh.c_2;

/**
 * Logs failures to get a DAT during the auth code flow.
 */
public final class AuthCodeErrorLogger implements c_2 {
    public AuthCodeErrorLogger() {
    }

    @Override
    public final void accept(Object obj) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) obj, new StringBuilder("AuthCode: authCode -> get dat error: ")));
    }
}

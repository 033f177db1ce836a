/*
 * Error consumer that logs the throwable's message after a fixed auth-code prefix, using
 * ErrorMessages to join them.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import io.reactivex.functions.Consumer;

public final class AuthCodeErrorLogger implements Consumer {
    public AuthCodeErrorLogger() {
    }

    @Override
    public final void accept(Object obj) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) obj, new StringBuilder("AuthCode: authCode -> get dat error: ")));
    }
}

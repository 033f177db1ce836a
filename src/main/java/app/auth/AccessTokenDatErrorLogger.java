/*
 * Error consumer that logs the throwable's message after a fixed access-token prefix, using
 * ErrorMessages to join them.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import io.reactivex.functions.Consumer;

public final class AccessTokenDatErrorLogger implements Consumer {
    public AccessTokenDatErrorLogger() {
    }

    @Override
    public final void accept(Object obj) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) obj, new StringBuilder("AccessToken -> get dat error: ")));
    }
}

/*
 * Error consumer that logs "basAuthInit" followed directly by the error message, with no separator
 * between them.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import io.reactivex.functions.Consumer;

public final class BasAuthInitErrorLogger implements Consumer {
    public BasAuthInitErrorLogger() {
    }

    @Override
    public final void accept(Object obj) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) obj, new StringBuilder("basAuthInit")));
    }
}

package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

/**
 * A failed first-name lookup gives an empty name: the token response it follows has already been
 * handled, so the error is only logged.
 */
public final class ErrorMapper implements Function {
    @Override
    public final Object apply(Object obj) {
        AsdkLog.e((Throwable) obj);
        return "";
    }
}

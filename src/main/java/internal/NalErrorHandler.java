package internal;

import app.auth.ErrorMessages;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

/**
 * Logs a failure to get the DAT for the deregistration job of DeRegisterWorker.
 */
public final class NalErrorHandler implements Consumer {
    @Override
    public void accept(Object error) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) error, new StringBuilder("bioDeregister: get dat error: ")));
    }
}

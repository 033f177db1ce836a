package internal;

import app.auth.ErrorMessages;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

/**
 * Logs a failed deregistration of DeRegisterWorker.
 */
public final class NalCompletionLogger implements Consumer {
    @Override
    public void accept(Object error) {
        AsdkLog.v(ErrorMessages.appendErrorMessage((Throwable) error, new StringBuilder("bioDeregister: deregister error: ")));
    }
}

package internal;

import androidx.work.ListenableWorker;

import io.reactivex.functions.Function;

/**
 * A failed deregistration (or a missing DAT) ends the DeRegisterWorker job with failure.
 */
public final class NalErrorCallback implements Function {
    @Override
    public Object apply(Object error) {
        return ListenableWorker.Result.failure();
    }
}

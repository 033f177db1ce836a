package internal;

import androidx.work.ListenableWorker;

import io.reactivex.functions.Function;

/**
 * A finished deregistration ends the DeRegisterWorker job with success.
 */
public final class NalSuccessHandler implements Function {
    @Override
    public Object apply(Object response) {
        return ListenableWorker.Result.success();
    }
}

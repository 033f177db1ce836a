package internal;

import com.valsaro.datsdk.dat.model.DatResponse;

import io.reactivex.functions.Predicate;

/**
 * Lets only a successful DAT response on to the deregistration of DeRegisterWorker.
 */
public final class NalDataFilter implements Predicate {
    @Override
    public boolean test(Object response) {
        return ((DatResponse) response).isSuccess();
    }
}

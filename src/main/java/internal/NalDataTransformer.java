package internal;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

/**
 * Logs the DAT the deregistration job of DeRegisterWorker got.
 */
public final class NalDataTransformer implements Consumer {
    @Override
    public void accept(Object response) {
        AsdkLog.v("bioDeregister: get dat: " + ((DatResponse) response).getDatToken());
    }
}

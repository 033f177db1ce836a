/*
 * Converts one DatResponse into callback events. A successful response yields its DAT token
 * through onNext, and a failed one yields onError with the response's exception wrapped in a
 * Throwable.
 */
package com.valsaro.asdk;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import com.velledex.cacheengine.app.main.base.Consumer2;
import operations.BioRequestCallback;

public final class DatTokenConsumerThree implements Consumer2 {
    public final BioRequestCallback callback;

    public DatTokenConsumerThree(BioRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        // The unchecked cast means a value of any other type fails here with ClassCastException.
        DatResponse datResponse = (DatResponse) value;
        AsdkLog.d("AsdkImpl: DAT Token response received");
        if (datResponse.isSuccess()) {
            callback.onNext(datResponse.getDatToken());
        } else {
            callback.onError(new Throwable(datResponse.getASDKException()));
        }
        // The callback gets onComplete after either onNext or onError.
        callback.onComplete();
    }
}

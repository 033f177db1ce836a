/*
 * Maps each DatResponse to an Observable: a single-item stream of the response when isSuccess is
 * true, otherwise an error stream carrying its ASDKException.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

public final class DatResponseMapper2 implements Function {

    @Override
    public final Object apply(Object o) {
        DatResponse datResponse = (DatResponse) o;
        if (datResponse.isSuccess()) {
            return Observable.just(datResponse);
        }
        return Observable.error(datResponse.getASDKException());
    }
}

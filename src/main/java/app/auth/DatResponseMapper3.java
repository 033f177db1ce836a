/*
 * Wraps a DatResponse as an AsdkOperation result: success carrying the response when isSuccess is
 * true, otherwise failure carrying the response's own exception.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import io.reactivex.functions.Function;
import operations.AsdkOperation;

public final class DatResponseMapper3 implements Function {

    public DatResponseMapper3() {
    }

    @Override
    public Object apply(Object obj) {
        DatResponse datResponse = (DatResponse) obj;
        return datResponse.isSuccess() ? AsdkOperation.success(datResponse) : AsdkOperation.failure(datResponse.getASDKException());
    }
}

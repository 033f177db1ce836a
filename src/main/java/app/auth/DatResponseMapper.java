/*
 * Wraps a DAT response as a successful operation carrying the response, or as a failure carrying
 * its ASDKException when isSuccess is false.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import operations.AsdkOperation;

public final class DatResponseMapper implements io.reactivex.functions.Function {
    @Override
    public final Object apply(Object obj) {
        DatResponse response = (DatResponse) obj;
        return response.isSuccess() ? AsdkOperation.success(response) : AsdkOperation.failure(response.getASDKException());
    }
}

package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import app.functional.Mapper2;
import operations.AsdkOperation;

/**
 * Maps a DatResponse to an AsdkOperation success, or to a failure carrying its ASDKException.
 */
public final class DatResponseMapper3 implements Mapper2 {

    public DatResponseMapper3() {
    }

    @Override
    public Object apply(Object obj) {
        DatResponse datResponse = (DatResponse) obj;
        return datResponse.isSuccess() ? AsdkOperation.success(datResponse) : AsdkOperation.failure(datResponse.getASDKException());
    }
}

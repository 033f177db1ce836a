package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import mh.e_2;
import rh.d_2;

/**
 * Turns a DAT response into a success or an error stream.
 */
public final class DatResponseMapper2 implements d_2 {

    @Override
    public final Object apply(Object o) {
        DatResponse datResponse = (DatResponse) o;
        if (datResponse.isSuccess()) {
            return e_2.B(datResponse);
        }
        // A failed response emits its own exception instead of the response.
        return e_2.t(datResponse.getASDKException());
    }
}

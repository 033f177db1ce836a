package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import rh.d_2;

/**
 * Pulls the DAT token out of a DatResponse.
 */
public final class DatTokenMapper2 implements d_2 {
    public DatTokenMapper2() {
    }

    @Override
    public final Object apply(Object obj) {
        return ((DatResponse) obj).getDatToken();
    }
}

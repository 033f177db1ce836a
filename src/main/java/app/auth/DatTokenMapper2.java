/*
 * Maps each DatResponse to its dat token string.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import io.reactivex.functions.Function;

public final class DatTokenMapper2 implements Function {
    public DatTokenMapper2() {
    }

    @Override
    public final Object apply(Object obj) {
        return ((DatResponse) obj).getDatToken();
    }
}

/*
 * Maps a DAT response to its token, taken straight from getDatToken.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
public final class DatTokenMapper implements io.reactivex.functions.Function {
    @Override
    public final Object apply(Object obj) {
        return ((DatResponse) obj).getDatToken();
    }
}

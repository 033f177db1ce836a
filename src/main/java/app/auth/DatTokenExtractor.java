/*
 * Maps a DatResponse to its DAT token, marking the DAT as available on the owning view model
 * first; the flag is set even when the token is null.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import io.reactivex.functions.Function;

public final class DatTokenExtractor implements Function {

    public final BioAuthViewModel owner;

    public DatTokenExtractor(BioAuthViewModel owner) {
        this.owner = owner;
    }



    @Override
    public Object apply(Object obj) {
        DatResponse datResponse = (DatResponse) obj;
        owner.datState.setDatAvailable(true);
        return datResponse.getDatToken();
    }
}

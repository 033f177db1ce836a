package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;

import io.reactivex.functions.Function;

/**
 * Lets only a successful DAT answer through, as its token; a failed one ends the stream with the
 * DAT's own exception.
 */
public final class PinFilterPredicate implements Function {
    @Override
    public final Object apply(Object obj) throws Exception {
        DatResponse datResponse = (DatResponse) obj;
        if (!datResponse.isSuccess()) {
            throw datResponse.getASDKException() != null ? datResponse.getASDKException() : new IllegalStateException("no DAT");
        }
        return datResponse.getDatToken();
    }
}

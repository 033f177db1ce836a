package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import com.velledex.cacheengine.app.main.base.Consumer2;
/**
 * Logs whether a DAT token was present without logging its value.
 */
public final class DatTokenLogger implements Consumer2 {



    @Override
    public void accept(Object obj) {
        // The token itself is not logged, only whether one was received.
        AsdkLog.v("basAuthAccessToken: AccessToken -> get dat: " + (((DatResponse) obj).getDatToken() != null ? "present" : "null"));
    }
}

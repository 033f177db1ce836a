package app.auth;

import static org.junit.Assert.assertSame;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import org.junit.Test;

import operations.AsdkOperation;

public class DatResponseMapperTest {

    /** A DAT response with a token goes on down the chain as it is. */
    @Test
    public void responseWithTokenPassesOn() throws Exception {
        DatResponse ok = new DatResponse("dat-token", null, null);

        AsdkOperation<?> next = (AsdkOperation<?>) new DatResponseMapper().apply(ok);

        assertSame(ok, next.toObservable().blockingFirst());
    }

    /** Without a token the chain fails with the response's own exception (the rest of the flow is skipped). */
    @Test
    public void responseWithoutTokenFailsWithItsException() throws Exception {
        ASDKException cause = new ASDKException("DAT_FAILURE", "no dat", null);
        DatResponse failed = new DatResponse(null, cause, null);

        AsdkOperation<?> next = (AsdkOperation<?>) new DatResponseMapper().apply(failed);

        next.toObservable().test().assertError(cause);
    }
}

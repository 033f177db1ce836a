package com.valsaro.profilesdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.auth.ProfileDataSource;
import app.auth.UpdatePasswordRequest;
import app.auth.PasswordData;

import com.valsaro.commonssdk.Result;
import com.valsaro.datsdk.dat.Dat;
import com.valsaro.datsdk.dat.DatAgent;
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthRequestConfig;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.profilesdk.model.ProfileResponse;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update-password request of the change password screen: what reaches the caller when the DAT or the network fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileRepositoryImplTest {

    /** A DAT agent that always answers with the given DAT. */
    private static DatAgent datAgent(Dat dat) {
        return new DatAgent() {
            @Override public Object clearAllDats(Continuation<? super kotlin.Unit> c) { return kotlin.Unit.INSTANCE; }
            @Override public Object getDat(boolean forceRefresh, Continuation<? super Dat> c) { return dat; }
            @Override public Object getEDat(Continuation<? super Dat> c) { return dat; }
            @Override public Object getNetworkAuthenticationToken(NetworkAuthRequestConfig config, Continuation c) { throw new UnsupportedOperationException(); }
            @Override public Object getNetworkDAT(Continuation<? super Dat> c) { return dat; }
            @Override public Object getLDat(Continuation<? super Dat> c) { return dat; }
            @Override public Object getAKADat(boolean forceRefresh, Continuation<? super Dat> c) { return dat; }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E {
        throw (E) t;
    }

    private static ProfileResponse update(ProfileRepositoryImpl repository) throws InterruptedException {
        UpdatePasswordRequest request = new UpdatePasswordRequest(new HashMap<>(), new PasswordData("new", "old"), null);
        Result<?> result = (Result<?>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> FlowKt.first(repository.updatePassword(request), continuation));
        return (ProfileResponse) ((Result.Success<?>) result).getData();
    }

    @Test
    public void noDatAnswersDatFailureWithoutCallingTheServer() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        ProfileDataSource dataSource = (request, token, c) -> { calls.incrementAndGet(); throw new IllegalStateException("no call expected"); };

        ProfileResponse response = update(new ProfileRepositoryImpl(datAgent(new Dat(null, null, null)), dataSource, ExceptionHandler.getInstance()));

        assertFalse(response.isSuccess());
        assertEquals(ExceptionCode.DAT_FAILURE.getErrorCode(), response.getErrorObject().getCode());
        assertEquals(0, calls.get());
    }

    @Test
    public void networkTimeoutIsReportedAsNoNetwork() throws Exception {
        ProfileDataSource dataSource = (request, token, c) -> {
            // A Kotlin data source throws ASDKException without declaring it.
            throw ProfileRepositoryImplTest.<RuntimeException>sneaky(new ASDKException(ExceptionCode.TMO_ERROR_NETWORK_TIMEOUT.getErrorCode(), "timeout", null));
        };

        ProfileResponse response = update(new ProfileRepositoryImpl(datAgent(new Dat("dat-token", null, null)), dataSource, ExceptionHandler.getInstance()));

        // Timeouts, DNS failures and no network all reach the screen as code "100", which it shows as "no network".
        assertEquals("100", response.getErrorObject().getCode());
    }
}

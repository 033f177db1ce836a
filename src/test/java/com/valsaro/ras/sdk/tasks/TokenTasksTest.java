package com.valsaro.ras.sdk.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import app.auth.AccessTokenResultTask;
import app.auth.AuthRunTimeData;

import com.valsaro.commonssdk.Result;
import com.valsaro.commonssdk.Task;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.ras.sdk.AccessTokenResult;
import com.valsaro.ras.sdk.RasPrefsData;
import com.valsaro.ras.sdk.models.AccessToken;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the RAS token chain rests on: a received token is stored in the RAS prefs with its
 * session, the stored token is what the token check finds, and only a token whose id token has
 * not expired ends an access token call without a request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TokenTasksTest {
    private AuthRunTimeData runTimeData;

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        AsdkContextProvider.initializeContextIfNeeded(context);
        RasPrefsData.invalidateSession();
        runTimeData = new AuthRunTimeData("client-1", "PROD", "trans-1", false);
    }

    private static Object run(Task task, HashMap<String, Object> data, Result<?> previous) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            try {
                return task.runTask(data, previous, continuation);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static AccessToken token(long expSeconds) {
        String header = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String payload = Base64.encodeToString(("{\"sub\":\"user-1\",\"exp\":" + expSeconds + "}").getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return AccessToken.Companion.fromJson("{\"access_token\":\"at-1\",\"sso_session_id\":\"sess-1\",\"sso_session_ttl\":\"Tue, 01 Jan 2030 00:00:00 GMT\","
                + "\"user_id\":\"uuid-1\",\"id_tokens\":[{\"id_token.direct\":\"" + header + "." + payload + ".sig\"}]}");
    }

    @Test
    public void receivedTokenIsStoredWithItsSessionAndFoundByTheTokenCheck() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        Object missing = run(new TokenCheckTask(runTimeData), data, null);
        assertTrue(missing instanceof Result.ExceptionError);
        assertEquals("105", ((ASDKException) ((Result.ExceptionError) missing).getException()).getCode());

        AccessToken received = token(System.currentTimeMillis() / 1000 + 3600);
        run(new AccessTokenResultTask(runTimeData), data, new Result.Success<>(new AccessTokenResult(received)));

        RasPrefsData prefs = RasPrefsData.getInstance();
        assertEquals("sess-1", prefs.readString(RasPrefsData.SESSION_ID, null));
        assertEquals("Tue, 01 Jan 2030 00:00:00 GMT", prefs.readString(RasPrefsData.SESSION_TTL, null));
        assertEquals("uuid-1", prefs.readString(RasPrefsData.UUID, null));
        Object found = run(new TokenCheckTask(runTimeData), data, null);
        assertTrue(found instanceof Result.Success);
        assertEquals("at-1", ((AccessToken) ((Result.Success<?>) found).getData()).getAccess_token());
    }

    @Test
    public void onlyAnUnexpiredStoredTokenEndsTheCallWithoutARequest() throws Exception {
        RasPrefsData prefs = RasPrefsData.getInstance();
        prefs.writeString(RasPrefsData.ACCESS_TOKEN, token(System.currentTimeMillis() / 1000 - 3600).toJsonString());
        Object expired = run(new ProfileCheckTask(runTimeData), new HashMap<>(), null);
        assertTrue(expired instanceof Result.ExceptionError);

        prefs.writeString(RasPrefsData.ACCESS_TOKEN, token(System.currentTimeMillis() / 1000 + 24 * 3600).toJsonString());
        Object valid = run(new ProfileCheckTask(runTimeData), new HashMap<>(), null);
        assertTrue(valid instanceof Result.Success);
        assertFalse(((Result.Success<?>) valid).getData() == null);
        assertTrue(((Result.Success<?>) valid).getData() instanceof AccessTokenResult);
    }
}

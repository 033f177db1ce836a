package dat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.valsaro.asdk.AsdkAgent;
import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;
import billing2.WrappedException;
import operations.AsdkOperation;

/**
 * The DAT token job: DatTokenManager asks the identity SDK's agent for a DAT (AKA DAT unless a
 * lite DAT is required), keeps it until its exp claim, and stops asking once the carrier says the
 * app has no carrier privileges. The agent here answers the way AsdkImpl's operations do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatTokenManagerTest {
    private final Map<PrefKey, Object> stored = new HashMap<>();
    private PreferenceApi prefs;
    private final AtomicInteger akaCalls = new AtomicInteger();
    private final AtomicInteger datCalls = new AtomicInteger();

    @Before
    public void setUp() {
        DatTokenManager.timeoutMillis = 5000;
        InvocationHandler h = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            switch (method.getName()) {
                case "readString": return stored.getOrDefault((PrefKey) args[0], "");
                case "isPrefEnabled": return stored.getOrDefault((PrefKey) args[0], false);
                case "setBooleanPref": stored.put((PrefKey) args[0], args[1]); return true;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        prefs = (PreferenceApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PreferenceApi.class}, h);
    }

    /** An agent whose AKA DAT and DAT operations answer with the given response or error. */
    private AsdkAgent agent(Object akaAnswer, Object datAnswer) {
        InvocationHandler h = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAKADAT": akaCalls.incrementAndGet(); return op(akaAnswer);
                case "getDat": datCalls.incrementAndGet(); return op(datAnswer);
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
        return (AsdkAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AsdkAgent.class}, h);
    }

    private static AsdkOperation<Object> op(Object answer) {
        return answer instanceof Throwable ? AsdkOperation.error((Throwable) answer) : AsdkOperation.just(answer);
    }

    private static String jwt(long expSeconds) {
        String header = b64("{\"alg\":\"none\"}");
        String payload = b64("{\"exp\":" + expSeconds + "}");
        return header + "." + payload + ".sig";
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** isTokenAvailable may not run on the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private DatTokenManager manager(String profile, boolean forceDat, boolean liteAllowed) {
        return new DatTokenManager(RuntimeEnvironment.getApplication(), profile, prefs, forceDat, liteAllowed);
    }

    @Test
    public void fetchesAkaDatFromAgentAndKeepsItUntilExpiry() throws Exception {
        long exp = System.currentTimeMillis() / 1000 + 3600;
        String token = jwt(exp);
        DatTokenManager m = manager("prod", false, true);
        m.agent = agent(new DatResponse(token, null, null), null);

        assertTrue(offMain(m::isTokenAvailable));
        assertEquals(token, m.datToken);
        assertEquals(exp * 1000L, m.datExpiration);

        // still valid: answered from the held token without asking the agent again
        assertTrue(offMain(m::isTokenAvailable));
        assertEquals(1, akaCalls.get());
        assertEquals(0, datCalls.get());
    }

    @Test
    public void requiredDatWithoutLiteFallsBackToTheDatCall() throws Exception {
        // "...test" profiles require DAT; with lite tokens not allowed only the getDat path runs
        String token = jwt(System.currentTimeMillis() / 1000 + 60);
        DatTokenManager m = manager("stagingtest", false, false);
        m.agent = agent(null, new DatResponse(token, null, null));

        assertTrue(offMain(m::isTokenAvailable));
        assertEquals(token, m.datToken);
        assertEquals(0, akaCalls.get());
        assertEquals(1, datCalls.get());
    }

    @Test
    public void storedTestTokenAnswersWithoutAgent() throws Exception {
        stored.put(PrefKey.TEST_DAT_TOKEN, "test-token");
        assertTrue(manager("prod", true, true).isTokenAvailable());
    }

    @Test
    public void noCarrierPrivilegesStopsFurtherFetches() throws Exception {
        DatTokenManager m = manager("prod", false, true);
        m.agent = agent(new Exception("carrier error 121"), null);
        try {
            offMain(m::isTokenAvailable);
            fail("the retry after a NO_CARRIER_PRIVILEGES answer must be refused");
        } catch (WrappedException expected) {
            assertFalse(m.carrierPrivileged);
            assertFalse(m.datEnabled);
            assertEquals(1, akaCalls.get());
        }
    }

    @Test
    public void agentThatCannotStartTheRequestAnswersWithoutWaiting() throws Exception {
        DatTokenManager m = manager("prod", false, true);
        m.agent = (AsdkAgent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AsdkAgent.class},
                (proxy, method, args) -> { throw new ASDKException("4001", "agent down", null); });
        // ten attempts of a 500 ms pause each, not ten full waits of timeoutMillis
        assertFalse(Executors.newSingleThreadExecutor().submit(m::isTokenAvailable).get(20, TimeUnit.SECONDS));
    }
}

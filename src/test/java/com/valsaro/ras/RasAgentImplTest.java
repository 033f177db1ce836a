package com.valsaro.ras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.auth.RasProcessor;

import com.sun.net.httpserver.HttpServer;
import com.valsaro.commonssdk.Operation;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.dat.utils.DATPreferences;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.remreporting.FlowTypes;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.HeldOperation;

/**
 * The access token job of the (legacy) RAS agent against a token service on 127.0.0.1, reached
 * through the SDK's environment config: the service refuses the credentials and the call ends in
 * the SDK's error answer, with no token stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RasAgentImplTest {
    private HttpServer server;
    private final AtomicReference<String> authorization = new AtomicReference<>();
    private final AtomicReference<String> body = new AtomicReference<>();
    private final java.util.concurrent.atomic.AtomicInteger datRequests = new java.util.concurrent.atomic.AtomicInteger();

    @Before
    public void setUp() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        AsdkContextProvider.initializeContextIfNeeded(context);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            authorization.set(exchange.getRequestHeaders().getFirst("authorization"));
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"error\":\"invalid_grant\",\"error_description\":\"bad credentials\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.createContext("/dat", exchange -> {
            datRequests.incrementAndGet();
            byte[] answer = "{\"error\":\"access_denied\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        RunTimeVariables.getInstance().setEnvironment("PROD");
        RunTimeVariables.getInstance().setClientId("client-1");
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeInt("ASDK_ENVIRONMENT_version", 1008);
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_PROD_API_ACCESS_TOKEN",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_PROD_API_LDAT",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/dat");
    }

    @After
    public void tearDown() {
        RunTimeVariables.getInstance().getUseRasRefactoredCode().set(false);
        server.stop(0);
    }

    @Test
    public void refusedCredentialsEndInTheErrorAnswer() {
        Map<String, String> params = new HashMap<>();
        params.put("scope", "openid");
        TestObserver<Object> observer = RasAgentImpl.getInstance()
                .getAccessToken(RuntimeEnvironment.getApplication(), params, "user-1", "secret", "dat-1", FlowTypes.ACCESS_TOKEN_FLOW)
                .toObservable().test();
        observer.awaitTerminalEvent(20, TimeUnit.SECONDS);

        // A refused login is an answer, not a crash: the token response carries the service's
        // error description and HTTP code, and no token.
        observer.assertNoErrors();
        observer.assertValueCount(1);
        AccessTokenResponse response = (AccessTokenResponse) observer.values().get(0);
        assertNull(response.getAccessToken());
        assertEquals("bad credentials", response.getErrorDescription());
        assertEquals(400, response.getResponseCode());
        assertEquals("dat-1", authorization.get());
        assertNotNull(body.get());
        assertTrue(body.get().contains("\"user_id\":\"user-1\""));
        assertTrue(body.get().contains("\"scope\":\"openid\""));
        assertEquals(null, com.valsaro.ras.utils.RasPrefs.getInstance().readString("com.valsaro.rassdk.accesstoken", null));
    }

    @Test
    public void refactoredAgentEndsWithTheDatFailureWhenTheDatServiceRefuses() {
        RunTimeVariables.getInstance().getUseRasRefactoredCode().set(true);
        Map<String, String> params = new HashMap<>();
        params.put("scope", "openid");
        TestObserver<Object> observer = RasAgentImpl.getInstance()
                .getAccessToken(RuntimeEnvironment.getApplication(), params, "user-1", "secret", "dat-1", FlowTypes.ACCESS_TOKEN_FLOW)
                .toObservable().test();
        observer.awaitCount(1, io.reactivex.observers.BaseTestConsumer.TestWaitStrategy.SLEEP_10MS, 20000);

        // RasRepository asks the DAT SDK first; without a DAT no token request is made and the
        // answer carries the DAT failure.
        observer.assertValueCount(1);
        AccessTokenResponse response = (AccessTokenResponse) observer.values().get(0);
        assertNull(response.getAccessToken());
        assertEquals("DAT either expired or not provided.", response.getErrorMessage());
        assertTrue(datRequests.get() > 0);
        assertNull(authorization.get());
    }

    @Test
    public void aFullProcessorQueueEndsInTheErrorAnswer() throws Exception {
        RunTimeVariables.getInstance().getUseRasRefactoredCode().set(true);
        String dat = "{\"datEnrichmentType\":\"EAP-AKA\",\"exp\":" + (System.currentTimeMillis() / 1000 + 24 * 3600) + "}";
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING;
        DATPreferences.Companion.getInstance("PROD", "client-1", DATPreferences.DAT_PREFERENCES_NAME)
                .saveDAT("e30." + android.util.Base64.encodeToString(dat.getBytes(StandardCharsets.UTF_8), flags) + ".sig");
        BlockingQueue<Operation> queue = RasProcessor.INSTANCE.getInputQueue();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // the processor's worker holds the first operation while the others fill its queue
        queue.add(new HeldOperation(running, release));
        assertTrue(running.await(10, TimeUnit.SECONDS));
        while (queue.remainingCapacity() > 0) {
            queue.add(new HeldOperation(running, release));
        }
        try {
            TestObserver<Object> observer = RasAgentImpl.getInstance()
                    .getAccessToken(RuntimeEnvironment.getApplication(), new HashMap<>(), "user-1", "secret", null, FlowTypes.ACCESS_TOKEN_FLOW)
                    .toObservable().test();
            observer.awaitCount(1, io.reactivex.observers.BaseTestConsumer.TestWaitStrategy.SLEEP_10MS, 10000);

            // The refused operation ends in the RasExceptionResult's answer.
            observer.assertValueCount(1);
            AccessTokenResponse response = (AccessTokenResponse) observer.values().get(0);
            assertNull(response.getAccessToken());
            assertTrue(response.getErrorMessage(), response.getErrorMessage().startsWith("Too many Request"));
        } finally {
            release.countDown();
            DatSdkAgentImpl.getInstance("PROD", "client-1", "trans-1").clearDat(null);
        }
    }
}

package com.valsaro.ras.sdk.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.auth.AuthRunTimeData;

import com.sun.net.httpserver.HttpServer;
import com.valsaro.commonssdk.Result;
import com.valsaro.commonssdk.tasks.NetworkRetryTask;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.ras.sdk.FailedResult;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The token request step of the coroutine RAS chain against a token service on 127.0.0.1 (set in
 * the SDK's environment config): a refusal (400 with an error body) becomes a FailedResult with the
 * service's error and HTTP code, kept for the retry step, and the chain takes no retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccessTokenRequestTaskTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        // each test has its own application: the SDK keeps the first context (and its prefs) it is given
        AsdkContextProvider.Companion.setContext(context);
        EnvironmentSdkImpl.INSTANCE.setEnvPrefs(com.valsaro.environmentsdk.utils.EnvironmentPref.Companion.getInstance(context));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            byte[] answer = "{\"errorCode\":7,\"error\":\"invalid_grant\",\"error_description\":\"bad credentials\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeInt("ASDK_ENVIRONMENT_version", 1008);
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_PROD_API_ACCESS_TOKEN",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void refusalBecomesAFailedResultWithoutRetry() throws Exception {
        Map<String, String> oauth = new HashMap<>();
        oauth.put("display", "sdk");
        AccessTokenRequestTask task = new AccessTokenRequestTask("dat-1", "user-1", "secret", null,
                new AuthRunTimeData("client-1", "PROD", "trans-1", false), oauth);
        HashMap<String, Object> data = new HashMap<>();
        task.setFailedTask(new NetworkRetryTask(data, 2));

        Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
            try {
                return task.runTask(data, null, continuation);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        assertTrue(result instanceof Result.Error);
        FailedResult failed = (FailedResult) ((Result.Error<?>) result).getData();
        assertEquals("invalid_grant", failed.getError());
        assertEquals("bad credentials", failed.getError_description());
        assertEquals(400, failed.getHttpResponseCode());
        assertSame(failed, data.get("RetryFailedResult"));
        assertNull(task.getFailedTask());
    }

    @Test
    public void refusalWithoutBodyKeepsItsHttpCode() throws Exception {
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_PROD_API_ACCESS_TOKEN",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/empty");
        AccessTokenRequestTask task = new AccessTokenRequestTask("dat-1", "user-1", "secret", null,
                new AuthRunTimeData("client-1", "PROD", "trans-1", false), new HashMap<>());
        HashMap<String, Object> data = new HashMap<>();

        Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> task.runTask(data, null, continuation));

        assertEquals(400, ((FailedResult) ((Result.Error<?>) result).getData()).getHttpResponseCode());
    }
}

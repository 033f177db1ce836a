package com.valsaro.datsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.dat.utils.DATPreferences;
import com.valsaro.environmentsdk.Environment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import common.ErrorEvent;
import common.ProcessorHolder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.DatServiceStandIn;
import testsupport.HeldOperation;

/**
 * The push registration job: after a sign-in, checkPushValues sends this device's push details,
 * with the AKA DAT, to the push service (a 127.0.0.1 stand-in) - an insert the first time.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalRequestAgentTest {
    private static final String ENV = "STAGING";
    private static final String CLIENT = "test-client";
    private DatServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        DatServiceStandIn.setUpSdk();
        service = new DatServiceStandIn();
        DatSdkAgentImpl.getInstance(ENV, CLIENT, "trans-1").clearDat(null);
        RunTimeVariables.getInstance().setConfigServiceEnabled(ConfigService.ENABLE_PUSH_UPDATE, true);
        RunTimeVariables.getInstance().setClientId(CLIENT);
        RunTimeVariables.getInstance().setOauthParams(new HashMap<>());
    }

    @After
    public void tearDown() {
        service.close();
    }

    @Test
    public void firstCheckInsertsThisDeviceAtThePushService() throws Exception {
        saveAkaDat();
        AtomicInteger calls = service.serve(ENV, "API_UPDATE_PUSH", "/push/update", 200, "{}");

        InternalRequestAgentKt.InternalRequestAgent(CLIENT, Environment.STAGING).checkPushValues("Bearer user-token", "login");

        for (int i = 0; i < 200 && calls.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, calls.get());
        assertTrue(service.bodies.get("/push/update").contains("insert"));
    }

    @Test
    public void aFullProcessorQueueEndsInAnErrorEvent() throws Throwable {
        saveAkaDat();
        BlockingQueue<com.valsaro.commonssdk.Operation> queue = ProcessorHolder.INSTANCE.getProcessor().getInputQueue();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // the processor's worker holds the first operation while the others fill its queue
        queue.add(new HeldOperation(running, release));
        assertTrue(running.await(10, TimeUnit.SECONDS));
        while (queue.remainingCapacity() > 0) {
            queue.add(new HeldOperation(running, release));
        }
        try {
            InternalRequestRepository repository =
                    ((InternalRequestAgentImpl) InternalRequestAgentKt.InternalRequestAgent(CLIENT, Environment.STAGING)).getRepository();
            Method update = null;
            for (Method m : InternalRequestRepository.class.getDeclaredMethods()) {
                if (m.getName().startsWith("updatePushDB")) update = m;
            }
            Method updatePushDB = update;
            Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> {
                try {
                    return updatePushDB.invoke(repository, "Bearer user-token", "login", continuation);
                } catch (InvocationTargetException e) {
                    throw (RuntimeException) e.getCause();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            assertTrue(String.valueOf(result), result instanceof ErrorEvent);
        } finally {
            release.countDown();
        }
    }

    /** An AKA DAT of this device, valid for a day, in the SDK's DAT preferences. */
    private static void saveAkaDat() {
        String body = "{\"datEnrichmentType\":\"EAP-AKA\",\"exp\":" + (System.currentTimeMillis() / 1000 + 24 * 3600)
                + ",\"device\":{\"msisdn\":\"15550001111\",\"imsi\":\"1\",\"imei\":\"2\"}}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String aka = "e30." + Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
        DATPreferences.Companion.getInstance(ENV, CLIENT, DATPreferences.DAT_PREFERENCES_NAME).saveDAT(aka);
    }
}

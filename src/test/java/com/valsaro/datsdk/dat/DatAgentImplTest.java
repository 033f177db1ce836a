package com.valsaro.datsdk.dat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.datsdk.dat.utils.DATPreferences;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import operations.AsdkOperation;
import testsupport.DatServiceStandIn;

/**
 * The DAT cache rules: a stored DAT is used only while it stays valid for the next hour, a forced
 * refresh skips it, and the service must answer with the type that was asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class DatAgentImplTest {
    private static final String ENV = "STAGING";
    private static final String CLIENT = "test-client";
    private DatServiceStandIn service;
    private DatSdkAgentImpl agent;
    private DATPreferences prefs;
    private final long now = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        DatServiceStandIn.setUpSdk();
        service = new DatServiceStandIn();
        agent = DatSdkAgentImpl.getInstance(ENV, CLIENT, "trans-1");
        agent.clearDat(null);
        prefs = DATPreferences.Companion.getInstance(ENV, CLIENT, DATPreferences.DAT_PREFERENCES_NAME);
    }

    @After
    public void tearDown() {
        service.close();
    }

    private static DatResponse first(AsdkOperation<DatResponse> op) {
        return op.toObservable().timeout(20, TimeUnit.SECONDS).blockingFirst();
    }

    @Test
    public void ldatExpiringWithinTheHourIsFetchedAgain() {
        prefs.saveDAT(DatServiceStandIn.dat("none", now + 600));
        String fresh = DatServiceStandIn.dat("none", now + 24 * 3600);
        AtomicInteger calls = service.serve(ENV, "API_LDAT", "/ldat", 200, DatServiceStandIn.answer(fresh));

        assertEquals(fresh, first(agent.getLDat()).getDatToken());
        assertEquals(1, calls.get());
    }

    @Test
    public void forcedAkaRequestSkipsTheCachedAkaDat() {
        prefs.saveDAT(DatServiceStandIn.dat("EAP-AKA", now + 24 * 3600));
        String fresh = DatServiceStandIn.dat("EAP-AKA", now + 48 * 3600);
        AtomicInteger calls = service.serve(ENV, "API_AKA_DAT", "/aka", 200, DatServiceStandIn.answer(fresh));

        assertEquals(fresh, first(agent.fetchAkaDatForNetworkAuthChecked("other-client", false, new HashMap<>())).getDatToken());
        assertEquals(1, calls.get());
    }

    @Test
    public void answerOfAnotherTypeIsRefused() {
        String ldat = DatServiceStandIn.dat("none", now + 24 * 3600);
        service.serve(ENV, "API_EDAT", "/edat", 200, DatServiceStandIn.answer(ldat));

        DatResponse response = first(agent.getEnrichedDat());
        assertFalse(response.isSuccess());
    }
}

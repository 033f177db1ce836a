package com.valsaro.datsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valsaro.datsdk.dat.model.DatResponse;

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
 * The DAT job: DatSdkAgentImpl asks the carrier's token service (a 127.0.0.1 stand-in named by the
 * environment config) for a DAT and hands it back in a DatResponse, or the error when the service
 * refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DatSdkAgentImplTest {
    private static final String ENV = "STAGING";
    private DatServiceStandIn service;
    private DatSdkAgentImpl agent;

    @Before
    public void setUp() throws Exception {
        DatServiceStandIn.setUpSdk();
        service = new DatServiceStandIn();
        agent = DatSdkAgentImpl.getInstance(ENV, "test-client", "trans-1");
        agent.clearDat(null);
    }

    @After
    public void tearDown() {
        service.close();
    }

    private static DatResponse first(AsdkOperation<DatResponse> op) {
        return op.toObservable().timeout(20, TimeUnit.SECONDS).blockingFirst();
    }

    @Test
    public void fetchesLDatFromTheTokenServiceAndKeepsIt() {
        String ldat = DatServiceStandIn.dat("none", System.currentTimeMillis() / 1000 + 24 * 3600);
        AtomicInteger calls = service.serve(ENV, "API_LDAT", "/dat/ldat", 200, DatServiceStandIn.answer(ldat));

        DatResponse response = first(agent.getLDat());
        assertEquals(ldat, response.getDatToken());
        assertEquals(ldat, first(agent.getLDat()).getDatToken());
        assertEquals("a valid cached LDAT is not fetched again", 1, calls.get());
    }

    @Test
    public void refusedRequestComesBackAsError() {
        service.serve(ENV, "API_EDAT", "/dat/edat", 503, "{\"error\":\"unavailable\"}");

        DatResponse response = first(agent.getEnrichedDat());
        assertFalse(response.isSuccess());
        assertNull(response.getDatToken());
        assertNotNull(response.getASDKException());
    }
}

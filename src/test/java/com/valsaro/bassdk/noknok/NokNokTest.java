package com.valsaro.bassdk.noknok;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** NokNok's handling of server UAF messages: status checks per command mode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NokNokTest {
    private NokNok nokNok;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        nokNok = new NokNok(activity);
        nokNok.initClient();
    }

    @Test
    public void deregistrationWithoutResponseReturnsNull() {
        String dereg = "{\"uafProtocolMessage\":\"[{\\\"header\\\":{\\\"op\\\":\\\"Dereg\\\",\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0}}}]\"}";
        assertNull(nokNok.sendToClient(NokNok.CommandMode.WITHOUT_RESPONSE, dereg));
    }

    @Test
    public void clientInitialisedByAnEarlierInstanceStillTakesMessages() {
        NokNok second = new NokNok(Robolectric.buildActivity(Activity.class).setup().get());
        second.client = nokNok.client;
        second.initClient();
        String dereg = "{\"uafProtocolMessage\":\"[{\\\"header\\\":{\\\"op\\\":\\\"Dereg\\\",\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0}}}]\"}";
        assertNull(second.sendToClient(NokNok.CommandMode.WITHOUT_RESPONSE, dereg));
    }

    @Test
    public void authenticationRequestFailsWithTheClientStatus() {
        String auth = "{\"uafProtocolMessage\":\"[{\\\"header\\\":{\\\"op\\\":\\\"Auth\\\"}}]\"}";
        try {
            nokNok.sendToClient(NokNok.CommandMode.WITH_RESPONSE, auth);
            fail("an authentication request must not succeed without an authenticator");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("Process failed with status: NO_SUITABLE_AUTHENTICATOR"));
        }
    }
}

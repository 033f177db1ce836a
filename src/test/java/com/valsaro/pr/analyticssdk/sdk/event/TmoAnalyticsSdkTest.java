package com.valsaro.pr.analyticssdk.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pr.connectionsdk.sdk.IOManager;
import com.valsaro.pr.eventcollector.EventCollector;
import com.valsaro.pr.eventcollector.models.EventReference;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A login outcome reported by the SDK's flows lands in the event collector database, stamped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TmoAnalyticsSdkTest {

    @Test
    public void loginOutcomeIsStoredInEventCollector() throws Exception {
        TmoAnalyticsSdk.initialize(RuntimeEnvironment.getApplication());
        TmoAnalytics.userLoginOutcome("Login", "Access Token", false).setLoginFailReason("code=401").build();

        long until = System.currentTimeMillis() + 5000;
        while (IOManager.getIOManagerBusy() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // Room refuses the main thread
        Callable<List<EventReference>> all = () ->
                EventCollector.getEventCollector(RuntimeEnvironment.getApplication()).getEventDao().selectAllEvents();
        List<EventReference> events = Executors.newSingleThreadExecutor().submit(all).get(10, TimeUnit.SECONDS);

        // earlier tests in this JVM may have stored events in the same collector: this one is the last
        EventReference event = events.get(events.size() - 1);
        assertEquals("user_login_outcome", event.eventName);
        assertEquals(TmoAnalyticsSdk.EVENT_FILTER, event.filter);
        assertTrue(event.jsonStr, event.jsonStr.contains("\"login_fail_reason\":\"code=401\""));
        assertTrue(event.jsonStr, event.jsonStr.contains("\"login_success\":false"));
        assertTrue(event.jsonStr, event.jsonStr.contains("\"trace_id\""));
    }
}

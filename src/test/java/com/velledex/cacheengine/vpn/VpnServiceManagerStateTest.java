package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.velledex.cacheengine.manager.BaseVpnPauseManager;
import com.velledex.cacheengine.manager.CacheService2.ServiceState2;
import com.velledex.cacheengine.manager.TestFakes;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dcp.ProxyListener;
import app.reporting.AnalyticsTracker;
import sun.misc.Unsafe;

/**
 * The VPN service controller's pause/resume of the VPN engine and its state machine. The controller
 * is made without its constructor (30 graph collaborators); the fields these jobs use are set to
 * recording doubles.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceManagerStateTest {
    private final List<String> calls = new ArrayList<>();
    private final Map<Object, Object> store = new HashMap<>();
    private Application app;
    private VpnServiceManagerState controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        controller = (VpnServiceManagerState) ((Unsafe) unsafe.get(null)).allocateInstance(VpnServiceManagerState.class);
        set("context", app);
        set("prefs", TestFakes.prefs(store));
        set("eventBus", TestFakes.recorder(EventBus.class, calls));
        set("trafficRedirectorHelper", TestFakes.recorder(ProxyListener.class, calls));
        set("metricsReporter", TestFakes.recorder(AnalyticsTracker.class, calls));
        set("featureHandlers", new ArrayList<>());
        set("trafficRedirectingState", NetworkTrafficRedirectingState.STOPPED);
        set("serviceState", ServiceState2.STOPPED);
    }

    @Test
    public void resumeThenPauseBringsTrafficRedirectionUpAndDown() {
        controller.resumeVpn(Constants.VpnEvent.CONNECTION_CHANGE);
        assertEquals(NetworkTrafficRedirectingState.STARTED, controller.getNetworkTrafficRedirectingState());

        controller.pauseVpn(Constants.VpnEvent.DOZE_MODE_CHANGE);
        assertEquals(NetworkTrafficRedirectingState.STOPPED, controller.getNetworkTrafficRedirectingState());
        // STARTED and STOPPED are recorded as metric events 9 and 8; each state went to the redirector.
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("record(") && c.endsWith(", 9)")));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("record(") && c.endsWith(", 8)")));
        assertTrue(calls.contains("onRedirectState(STOPPING)"));
    }

    @Test
    public void pausingForAnAppStopsARunningVpn() {
        controller.resumeVpn(Constants.VpnEvent.INITIALIZATION);
        controller.pauseForApp("com.example.game");
        assertEquals(NetworkTrafficRedirectingState.STOPPED, controller.getNetworkTrafficRedirectingState());
    }

    @Test
    public void unforcedRestartLeavesARunningVpnAlone() {
        controller.resumeVpn(Constants.VpnEvent.INITIALIZATION);
        calls.clear();
        controller.restartVpn(false, false);
        assertEquals(NetworkTrafficRedirectingState.STARTED, controller.getNetworkTrafficRedirectingState());
        assertTrue(calls.toString(), calls.isEmpty());
    }

    @Test
    public void transitionBroadcastsTheNewState() {
        assertEquals(ServiceState2.STARTING, controller.transition(ServiceState2.STARTING));
        assertEquals(ServiceState2.STARTING, controller.getState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.velledex.cacheengine.STATE_CHANGE", last.getAction());
        assertEquals(ServiceState2.STARTING, last.getSerializableExtra("com.velledex.cacheengine.state"));
    }

    @Test
    public void statesFollowTheServiceLifecycle() {
        assertEquals(ServiceState2.STARTING, controller.nextState(ServiceState2.STOPPED));
        assertEquals(ServiceState2.STARTED, controller.nextState(ServiceState2.STARTING));
        assertEquals(ServiceState2.STOPPING, controller.nextState(ServiceState2.STARTED));
        assertEquals(ServiceState2.STOPPED, controller.nextState(ServiceState2.FAILED));
    }

    private void set(String name, Object value) throws Exception {
        Class<?> c = controller.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(controller, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name + " in " + BaseVpnPauseManager.class.getName());
    }
}

package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velledex.cacheengine.ProviderInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;

/** Commands travel as app broadcasts to the ServiceManager receiver, which hands them to its intent service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceManagerCommandTest {
    private static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";
    private static final String COMMAND = "com.velledex.cacheengine.command";

    private Application app;
    private final List<String> calls = new ArrayList<>();
    private final Map<Object, Object> stored = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final CacheService2 service = TestFakes.recorder(CacheService2.class, calls);
        final PreferenceApi prefs = TestFakes.prefs(stored);
        final ClientContext client = TestFakes.recorder(ClientContext.class, new ArrayList<>());
        final PlatformRestrictions restrictions = new PlatformRestrictions();
        TestFakes.host(app, new ProviderInjector() {
            @Override public void injectReceiver(ServiceManager receiver) {
                receiver.preferences = prefs;
                receiver.serviceController = service;
                receiver.serviceStarter = restrictions;
                receiver.jobQueue = client;
            }

            @Override public void injectService(ServiceManagerIntentService s) {
                s.preferences = prefs;
                s.serviceController = service;
                s.serviceStarter = restrictions;
                s.jobQueue = client;
            }

            @Override public void inject(AbstractSecureWifiService s) {
            }
        });
    }

    @After
    public void tearDown() {
        TestFakes.host(app, null);
    }

    private static Intent command(int code) {
        return new Intent(ACTION_COMMAND).putExtra(COMMAND, code);
    }

    @Test
    public void sendCommandBroadcastsTheCommandWithinTheApp() {
        ServiceManager.sendCommand(app, 122);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(ACTION_COMMAND, last.getAction());
        assertEquals(122, last.getIntExtra(COMMAND, -1));
        assertEquals(app.getPackageName(), last.getPackage());
    }

    @Test
    public void aCommandBroadcastReachesTheIntentService() {
        new ServiceManager() { }.onReceive(app, command(502));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceManagerIntentService.class.getName(), started.getComponent().getClassName());
        Intent nested = started.getParcelableExtra("nestedIntent");
        assertEquals(502, nested.getIntExtra(COMMAND, -1));
    }

    @Test
    public void theResumeCommandIsHandledByTheReceiverItself() {
        stored.put(PrefKey.PAUSE_APP, "com.example.game");

        new ServiceManager() { }.onReceive(app, command(117));

        assertFalse(stored.containsKey(PrefKey.PAUSE_APP));
        assertTrue(calls.contains("isFeatureEnabled(APPS_CHANGED)"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theIntentServiceMapsCommandCodesToTheEngine() {
        ServiceManagerIntentService service = Robolectric.buildService(ServiceManagerIntentService.class).create().get();
        int[] codes = {122, 123, 125, 126, 500, 501};
        for (int code : codes) {
            service.onHandleIntent(new Intent().putExtra("nestedIntent", command(code)));
        }

        List<String> engineCalls = new ArrayList<>(calls);
        engineCalls.removeIf(c -> c.startsWith("getNetworkTrafficRedirectingState"));
        assertEquals(List.of("setPaused(true)", "setPaused(false)", "setFeatureEnabled(true)", "setFeatureEnabled(false)",
                "resetState()", "start()"), engineCalls);
    }

    @Test
    public void thePauseForAppCommandNeedsTheAppName() {
        ServiceManagerIntentService service = Robolectric.buildService(ServiceManagerIntentService.class).create().get();

        service.onHandleIntent(new Intent().putExtra("nestedIntent", command(116)));
        assertFalse(stored.containsKey(PrefKey.PAUSE_APP));

        service.onHandleIntent(new Intent().putExtra("nestedIntent",
                command(116).putExtra("com.velledex.cacheengine.string", "com.example.game")));
        assertEquals("com.example.game", stored.get(PrefKey.PAUSE_APP));
        assertTrue(calls.contains("isFeatureEnabled(APPS_CHANGED)"));
    }
}

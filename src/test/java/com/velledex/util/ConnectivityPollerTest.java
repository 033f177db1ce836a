package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.cacheengine.manager.P02Fakes;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.core.PrefKey;
import app.core.PreferenceApi;

/** The start registers the connectivity poller once, watches the other network and arms the heartbeat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityPollerTest {

    /** The component's signatures load classes that read the configuration when they load. */
    @Before
    public void setUp() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);
        // a program start earlier in this sandbox initialized the poller for its own application
        ConnectivityPoller.instance = null;
        ConnectivityPoller.registered = null;
        ConnectivityPoller.sharedSettings = null;
        ConnectivityPoller.connectivityManager = null;
        ConnectivityPoller.alarmManager = null;
    }

    @After
    public void tearDown() {
        P02Fakes.host(RuntimeEnvironment.getApplication(), null);
        MoboConfigInstance.setMoboConfig(null);
    }

    @Test
    public void initializeRegistersOnceAndArmsTheHeartbeat() {
        Application app = RuntimeEnvironment.getApplication();
        Map<Object, Object> stored = new HashMap<>();
        stored.put(PrefKey.CONNPOLLER_ALARM_INTERVAL, 60);
        final PreferenceApi prefs = P02Fakes.prefs(stored);
        P02Fakes.host(app, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CacheComponent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("registerReceiver")) {
                        ((ConnectivityPoller) args[0]).settings = prefs;
                    }
                    return null;
                }));

        boolean registered = ConnectivityPoller.initialize(app);

        assertEquals(registered, ConnectivityPoller.isRegistered());
        assertEquals(registered, ConnectivityPoller.initialize(app));
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == ConnectivityPoller.instance).count());
        ShadowAlarmManager.ScheduledAlarm heartbeat =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent beat = shadowOf(heartbeat.operation).getSavedIntent();
        assertEquals(ConnectivityPoller.HEARTBEAT_ACTION, beat.getAction());
        assertTrue(heartbeat.triggerAtTime > System.currentTimeMillis() + 50000L);
    }
}

package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.cacheengine.manager.TestFakes;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import app.cache3.CacheSettings;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.SpinDetector;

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
        // registered once per process: a service started by an earlier test of this process registered it
        ConnectivityPoller.instance = null;
        ConnectivityPoller.registered = null;
        ConnectivityPoller.alarmManager = null;
        ConnectivityPoller.connectivityManager = null;
        ConnectivityPoller.sharedSettings = null;
    }

    @After
    public void tearDown() {
        TestFakes.host(RuntimeEnvironment.getApplication(), null);
        MoboConfigInstance.setMoboConfig(null);
        ConnectivityPoller.lastNetworkType = -1;
        ConnectivityPoller.currentSsid = null;
        ConnectivityPoller.spinDetector = null;
    }

    @Test
    public void initializeRegistersOnceAndArmsTheHeartbeat() {
        Application app = RuntimeEnvironment.getApplication();
        Map<Object, Object> stored = new HashMap<>();
        stored.put(PrefKey.CONNPOLLER_ALARM_INTERVAL, 60);
        final PreferenceApi prefs = TestFakes.prefs(stored);
        TestFakes.host(app, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CacheComponent.class},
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

    @Test
    public void aHeartbeatOnTheSameWifiSendsNoRefresh() {
        Application app = onStableWifi("home");

        new ConnectivityPoller().onReceive(app, ConnectivityPoller.createIntent(app, ConnectivityPoller.HEARTBEAT_ACTION, "t"));

        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> i.getIntExtra("com.velledex.cacheengine.command", 0) == 516));
    }

    @Test
    public void aSpinSeenOnAHeartbeatKeepsTheNextHeartbeat() {
        Application app = onStableWifi("home");
        ConnectivityPoller.spinDetector = new SpinDetector("t", 0L, 5000L, 0L, Long.MAX_VALUE);

        new ConnectivityPoller().onReceive(app, ConnectivityPoller.createIntent(app, ConnectivityPoller.HEARTBEAT_ACTION, "t"));

        ShadowAlarmManager.ScheduledAlarm heartbeat =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertFalse(shadowOf(heartbeat.operation).isCanceled());
    }

    /** Connected to the stable Wi-Fi network {@code ssid}, already seen by the poller. */
    private Application onStableWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        Map<Object, Object> stored = new HashMap<>();
        stored.put(PrefKey.CONNPOLLER_ALARM_INTERVAL, 60);
        final PreferenceApi prefs = TestFakes.prefs(stored);
        final CacheSettings ssids = (CacheSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CacheSettings.class}, (proxy, method, args) -> method.getName().equals("getValue") ? ssid : null);
        final CacheService2 service = (CacheService2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CacheService2.class}, (proxy, method, args) -> method.getName().equals("isEnabled") ? true : null);
        TestFakes.host(app, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CacheComponent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("registerReceiver")) {
                        ((ConnectivityPoller) args[0]).settings = prefs;
                        ((ConnectivityPoller) args[0]).ssidSource = ssids;
                        ((ConnectivityPoller) args[0]).serviceManager = service;
                    }
                    return null;
                }));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ConnectivityPoller.registered = true;
        ConnectivityPoller.lastNetworkType = ConnectivityManager.TYPE_WIFI;
        ConnectivityPoller.currentSsid = ssid;
        return app;
    }
}

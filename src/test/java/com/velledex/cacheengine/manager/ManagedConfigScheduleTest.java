package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import app.accounts.VpnManager;
import app.cache3.ManagedConfigActivationHelper;
import app.core.PrefKey;
import app.core.PreferenceApi;

/** Managed (MDM) activation is retried every minute only while activation input is expected and pending. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagedConfigScheduleTest {
    private Application app;
    private ManagedConfigurationConfig managed;
    private final Map<Object, Object> stored = new HashMap<>();
    private PreferenceApi prefs;
    private final List<String> vpnCalls = new ArrayList<>();
    private VpnManager vpn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty(Platform.UNIT_TEST_PROPERTY, "true");
        MoboConfig config = new MoboConfig();
        GlobalConfig global = new GlobalConfig();
        managed = new ManagedConfigurationConfig();
        managed.setEnabled(true);
        managed.setActivationKey("activation_code");
        global.setManagedConfiguration(managed);
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
        stored.put(PrefKey.IS_SUPPORTED_VERSION, true);
        prefs = TestFakes.prefs(stored);
        vpn = TestFakes.recorder(VpnManager.class, vpnCalls);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null);
    }

    private static ManagedConfigActivationHelper activation(final boolean activated) {
        return (ManagedConfigActivationHelper) Proxy.newProxyInstance(ManagedConfigScheduleTest.class.getClassLoader(),
                new Class<?>[]{ManagedConfigActivationHelper.class},
                (proxy, method, args) -> method.getName().equals("isActivated") ? activated : null);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void pendingActivationIsTriedEveryMinute() {
        ManagedConfigBroadcastReceiver.startSchedule2(app, prefs, vpn, activation(false));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(60000L, alarm.interval);
        assertEquals(ManagedConfigBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(vpnCalls.get(0).startsWith("disconnect("));
    }

    @Test
    public void nothingIsScheduledWithoutAnActivationKey() {
        managed.setActivationKey(" ");

        ManagedConfigBroadcastReceiver.startSchedule2(app, prefs, vpn, activation(false));

        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void nothingIsScheduledOnAnUnsupportedVersionOrOnceActivated() {
        ManagedConfigBroadcastReceiver.startSchedule2(app, prefs, vpn, activation(true));
        stored.put(PrefKey.IS_SUPPORTED_VERSION, false);
        ManagedConfigBroadcastReceiver.startSchedule2(app, prefs, vpn, activation(false));

        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(vpnCalls.isEmpty());
    }
}

package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WebApiConfig;
import com.velledex.stubs.activation.ActivationServerStandIn;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;

/**
 * An administrator's restrictions reach the activation service, which keeps the device name and
 * runs the activation as the setup wizard does (ActivationController.startActivation with the code
 * as its activation link): the authentication provider sends the code to its register call (the
 * activation server's stand-in on 127.0.0.1), the answer's user id is stored and the minute schedule
 * ends. An empty code is refused by the managed configuration's check and the schedule goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ManagedConfigStartTest {

    private PreferenceApi prefs;

    @After
    public void tearDown() {
        MoboConfigInstance.reset(); // the managed configuration turned on here stays with this test
        CacheInitializer.cacheModule = null; // the next start sets the process up again
        for (PrefKey key : new PrefKey[] {PrefKey.USER_ID, PrefKey.MDM_DEVICE_NAME, PrefKey.ACTIVATION_INPUT}) {
            prefs.clearPref(key); // the preferences outlive the test's program in this process
        }
    }

    /**
     * The program starts again under a configuration that turns managed configuration on: the start
     * schedules the activation; the number of alarms besides the activation's.
     */
    private int startManaged(VpnApplication app) {
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // the start's own broadcasts first
        ManagedConfigurationConfig managed = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        managed.setEnabled(true);
        managed.setActivationKey("activation_code");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        int others = Shadows.shadowOf(alarms).getScheduledAlarms().size();
        CacheInitializer.cacheModule = null;
        app.onCreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        prefs = ((CacheComponent) app.getComponent()).getPreferences();
        assertEquals(others + 1, Shadows.shadowOf(alarms).getScheduledAlarms().size());
        return others;
    }

    /** The administrator sets the restrictions; the service they start handles them. */
    private void restrict(VpnApplication app, Bundle restrictions) {
        Shadows.shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        Shadows.shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ManagedConfigIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ManagedConfigIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** The activation with the given code against the activation server, which issued ABC-123; till the schedule ends. */
    private CacheComponent activateWith(String code) throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        try (ActivationServerStandIn server = new ActivationServerStandIn()) {
            server.issue("ABC-123", "user-17");
            WebApiConfig.WebApiEndpointConfig register = new WebApiConfig.WebApiEndpointConfig();
            register.setProtocol("http");
            register.setHostname("127.0.0.1");
            register.setPort(server.port());
            register.setPath("/register");
            MoboConfigInstance.get().getGlobal().getAuthProviders().get("dcp").getApi()
                    .setCalls(Collections.singletonMap("register", register));
            Bundle restrictions = new Bundle();
            restrictions.putString("activation_code", code);
            restrictions.putString("deviceName", "Front desk");

            int others = startManaged(app);
            restrict(app, restrictions);

            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            for (int i = 0; i < 200 && Shadows.shadowOf(alarms).getScheduledAlarms().size() > others; i++) {
                Thread.sleep(50);
            }
            assertEquals("the schedule ended", others, Shadows.shadowOf(alarms).getScheduledAlarms().size());
            assertEquals("Front desk", prefs.getString(PrefKey.MDM_DEVICE_NAME));
        }
        return (CacheComponent) app.getComponent();
    }

    @Test
    public void anIssuedCodeActivatesAndEndsTheSchedule() throws Exception {
        CacheComponent component = activateWith("ABC-123");
        assertEquals("user-17", prefs.getString(PrefKey.USER_ID));
        assertTrue(component.getManagedConfigHandler().isActivated());
    }

    /** The server's refusal ends the attempt as a failure: no user id, the input cleared. */
    @Test
    public void aCodeTheServerRefusesDoesNotActivate() throws Exception {
        CacheComponent component = activateWith("XYZ-999");
        assertNull(prefs.getString(PrefKey.USER_ID));
        assertNull(prefs.getString(PrefKey.ACTIVATION_INPUT));
        assertFalse(component.getManagedConfigHandler().isActivated());
    }

    @Test
    public void anEmptyCodeIsRefusedAndTheScheduleGoesOn() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        restrictions.putString("activation_code", " ");

        int others = startManaged(app);
        int tasks = TaskScheduler.INSTANCE.getTaskCount();
        restrict(app, restrictions);

        assertEquals(tasks, TaskScheduler.INSTANCE.getTaskCount());
        assertEquals(others + 1, Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}

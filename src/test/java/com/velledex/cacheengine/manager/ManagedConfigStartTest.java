package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.TaskScheduler;

/**
 * An administrator's restrictions reach the activation service, which runs the activation as the setup
 * wizard does (ActivationController.startActivation with the code as its activation link); an empty code
 * is refused by the managed configuration's check (canDoManagedConfigActivation) and the minute
 * schedule goes on. The activation waits for the authentication providers' answer within its timeout
 * (none is configured here, so no answer comes), and the schedule goes on until the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ManagedConfigStartTest {

    @After
    public void tearDown() {
        MoboConfigInstance.reset(); // the managed configuration turned on here stays with this test
    }

    /** The restrictions the administrator set; the number of alarms besides the activation's. */
    private static int restrict(VpnApplication app, CacheComponent component, String code) {
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // the start's own broadcasts first
        ManagedConfigurationConfig managed = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        managed.setEnabled(true);
        managed.setActivationKey("activation_code");
        Bundle restrictions = new Bundle();
        restrictions.putString("activation_code", code);
        Shadows.shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        component.getPreferences().putBoolean(PrefKey.IS_SUPPORTED_VERSION, true);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        int others = Shadows.shadowOf(alarms).getScheduledAlarms().size();
        ManagedConfigBroadcastReceiver.startSchedule2(app, component.getPreferences(), component.getVpnManager(),
                component.getManagedConfigHandler());
        assertEquals(others + 1, Shadows.shadowOf(alarms).getScheduledAlarms().size());
        Shadows.shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ManagedConfigIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ManagedConfigIntentService.class, started).create().get().onHandleIntent(started);
        return others;
    }

    @Test
    public void aCodeStartsTheActivationWhichAwaitsItsResult() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheComponent component = (CacheComponent) app.getComponent();
        int tasks = TaskScheduler.INSTANCE.getTaskCount();

        int others = restrict(app, component, "ABC-123");

        assertTrue("the activation's timeout", TaskScheduler.INSTANCE.getTaskCount() > tasks);
        assertEquals(others + 1, Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void anEmptyCodeIsRefusedAndTheScheduleGoesOn() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheComponent component = (CacheComponent) app.getComponent();

        int tasks = TaskScheduler.INSTANCE.getTaskCount();

        int others = restrict(app, component, " ");

        assertEquals(tasks, TaskScheduler.INSTANCE.getTaskCount());
        assertEquals(others + 1, Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}

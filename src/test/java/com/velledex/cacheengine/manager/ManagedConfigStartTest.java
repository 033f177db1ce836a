package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;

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

/** An administrator's restrictions reach the activation service; once activated, the minute schedule stops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ManagedConfigStartTest {

    @After
    public void tearDown() {
        MoboConfigInstance.reset(); // the managed configuration turned on here stays with this test
    }

    @Test
    public void restrictionsStartTheActivationWhichEndsTheSchedule() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheComponent component = (CacheComponent) app.getComponent();
        ManagedConfigurationConfig managed = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
        managed.setEnabled(true);
        managed.setActivationKey("activation_code");
        Bundle restrictions = new Bundle();
        restrictions.putString("activation_code", "ABC-123");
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

        component.getPreferences().putString(PrefKey.USER_ID, "user-1");
        Robolectric.buildService(ManagedConfigIntentService.class, started).create().get().onHandleIntent(started);
        assertEquals(others, Shadows.shadowOf(alarms).getScheduledAlarms().size());
    }
}

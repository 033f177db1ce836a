package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.mmc.MmcConsoleStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The software-update check from the program's start: the start's SOFTWAREUPDATECHECK broadcast
 * reaches SoftwareUpdateManager, which sets the alarm of the first check one updateCheckMinutes on; when
 * it goes off and the check is due, the check runs and asks
 * the console (the stand-in on 127.0.0.1) for its minimum version and, the running one being older,
 * marks the upgrade as required and posts the update notification (on Wi-Fi, as softwareUpdateWifiOnly
 * asks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SoftwareUpdateStartTest {

    @After
    public void tearDown() {
        MoboConfigInstance.reset(); // the interval changed here stays with this test
    }

    @Test
    public void theStartsCheckFindsANewerRequiredVersionAndPostsTheUpdateNotification() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferenceApi prefs = app.vpnComponent.getPreferences();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && SoftwareUpdateManager.ACTION_CHECK.equals(
                    Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                next = alarm;
            }
        }
        assertNotNull("the start's broadcast set the alarm of the first check", next);
        assertEquals(TimeUnit.MINUTES.toMillis(MoboConfigInstance.get().getGlobal().getUpdateCheckMinutes()),
                next.triggerAtTime - prefs.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME));

        long firstBroadcast = prefs.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME);

        // the alarm goes off; with no interval (a configuration that checks every time) the check is due
        MoboConfigInstance.get().getGlobal().setUpdateCheckMinutes(0);
        Shadows.shadowOf(app).clearStartedServices();
        next.operation.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent check = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SoftwareUpdateCheckIntentService.class.getName(), check.getComponent().getClassName());

        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (MmcConsoleStandIn console = new MmcConsoleStandIn()) {
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            global.getMmcConfig().setHostAddr(console.host());
            global.setManagementConsolePort(console.port());
            console.requireVersion("99.0");
            Robolectric.buildService(SoftwareUpdateCheckIntentService.class, check).create().get().onHandleIntent(check);
            assertEquals(app.getPackageName(), console.received().get(0).headers.get("packageName"));
        }

        assertTrue(prefs.getBoolean(PrefKey.UPGRADE_REQUIRED));
        assertTrue("checked now", prefs.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME) >= firstBroadcast);
        Notification shown = Shadows.shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(UiHelper.NotificationType.UPGRADE_AVAILABLE.getId());
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith("Update is available for "));
    }

    @Test
    public void aLaterCheckThatNamesNoMinimumVersionClearsTheRequiredUpgrade() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferenceApi prefs = app.vpnComponent.getPreferences();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent check = new Intent(app, SoftwareUpdateCheckIntentService.class);
        try (MmcConsoleStandIn console = new MmcConsoleStandIn()) {
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            global.getMmcConfig().setHostAddr(console.host());
            global.setManagementConsolePort(console.port());
            console.requireVersion("99.0");
            Robolectric.buildService(SoftwareUpdateCheckIntentService.class, check).create().get().onHandleIntent(check);
            assertTrue(prefs.getBoolean(PrefKey.UPGRADE_REQUIRED));

            console.requireVersion(null); // the console no longer names a minimum version
            Robolectric.buildService(SoftwareUpdateCheckIntentService.class, check).create().get().onHandleIntent(check);
        }
        assertFalse("no longer required", prefs.getBoolean(PrefKey.UPGRADE_REQUIRED));
    }
}

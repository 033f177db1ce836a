package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The receiver of the software-update check: the start sends it
 * com.velledex.cacheengine.SOFTWAREUPDATECHECK (CacheInitializer.scheduleSoftwareUpdateCheck), its
 * alarm sends the same broadcast, and the running service registers it for connectivity changes
 * (ConnectionInfo.getSoftwareUpdateManager). Once updateCheckMinutes have passed since the last
 * check (PrefKey.SOFTWAREUPDATECHECK_TIME, on a fresh install the first broadcast) the check service (getIntentServiceClass) is started;
 * each time the alarm is set for the next check.
 */
public class SoftwareUpdateManager extends BroadcastReceiver {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SoftwareUpdateManager.class.getSimpleName());
    public static final String ACTION_CHECK = "com.velledex.cacheengine.SOFTWAREUPDATECHECK";

    public PreferenceApi preferences;

    /** Whether the app installs its updates itself (a preloaded app does). */
    public boolean isPreloadEnabled() {
        return false;
    }

    public Class<?> getIntentServiceClass() {
        return SoftwareUpdateCheckIntentService.class;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        preferences = ((CacheComponent) ComponentProvider.INSTANCE.from(c).getComponent()).getPreferences();
        long interval;
        try {
            interval = MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
        } catch (NotFoundException e) {
            logger.warn("No software update check interval: {}", e.getMessage());
            return;
        }
        long now = System.currentTimeMillis();
        if (!preferences.hasBooleanPref(PrefKey.SOFTWAREUPDATECHECK_TIME, false)) {
            // its default moves with the clock: a fresh install's first check comes one interval after the first broadcast
            preferences.putLong(PrefKey.SOFTWAREUPDATECHECK_TIME, now);
        }
        long last = preferences.getLong(PrefKey.SOFTWAREUPDATECHECK_TIME);
        if (now - last >= interval) {
            logger.info("Software update check due: last={} action={}", last, intent.getAction());
            c.startService(new Intent(c, getIntentServiceClass()).setPackage(c.getPackageName()));
            last = now;
        }
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            PendingIntent next = PendingIntent.getBroadcast(c, 0, new Intent(ACTION_CHECK).setPackage(c.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarms.set(AlarmManager.RTC, last + interval, next);
        }
    }
}

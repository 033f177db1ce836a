/*
 * Runs a once-a-minute managed-configuration activation attempt until the device is activated.
 * startSchedule2 checks three preconditions, asks VpnManager to disconnect, and sets up a
 * repeating trigger. It uses AlarmManager when that service is available and a TaskScheduler task
 * otherwise. Either trigger delivers an explicit broadcast to this receiver, whose onReceive
 * launches ManagedConfigIntentService unless activation has already happened. cancelSchedule stops
 * whichever trigger is running. The static scheduledTask is the only state shared between starting
 * and cancelling, and both sides access it under the class lock.
 */
package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.accounts.VpnManager;
import app.activation.ServiceLauncher;
import app.cache3.ManagedConfigActivationHelper;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TaskScheduler2;
import app.problemreport.PlatformRestrictions;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import broadcast.BroadcastHelper;
import client.ClientContext;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * A BroadcastReceiver that starts the {@link ManagedConfigIntentService}.
 */
public class ManagedConfigBroadcastReceiver extends BroadcastReceiver {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ManagedConfigBroadcastReceiver.class.getSimpleName());

    private static final long SCHEDULE_INTERVAL_MS = 60000L;

    private static final int REQUEST_CODE = 592;

    @Inject
    public ManagedConfigActivationHelper activationState;

    @Inject
    public CacheService2 activationHelper;

    @Inject
    public PreferenceApi configStore;

    @Inject
    public ClientContext configProvider;

    @Inject
    public PlatformRestrictions configRepository;

    /**
     * This is non-null only while the TaskScheduler path is running, and it is read and written
     * under the class lock.
     */
    public static TaskScheduler2.TaskFuture scheduledTask;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ((CacheComponent) ComponentProvider.INSTANCE.from(context).getComponent()).inject(this);

        // Once activated, each later tick returns here without starting the service.
        if (activationState.isActivated()) {
            return;
        }

        logger.debug("MDM: onReceive() intent={}", intent);
        Intent serviceIntent = new Intent(context, ManagedConfigIntentService.class);
        // Setting the package keeps the service intent inside this app.
        serviceIntent.setPackage(context.getPackageName());
        ServiceLauncher.launch(context, serviceIntent, configRepository, configProvider, configStore);
    }

    /**
     * Schedule the activation attempt to run in one minute intervals.
     */
    public static void startSchedule2(final Context context,
            final PreferenceApi configStore, final VpnManager vpnControl,
            final ManagedConfigActivationHelper activationHelper) {

        // All three checks must pass before anything is disconnected or scheduled; any failure
        // returns with no side effects.
        if (!ManagedConfigurationConfig.isExpectingManagedConfigActivationInput()) {
            return;
        }

        if (!configStore.getBoolean(PrefKey.IS_SUPPORTED_VERSION)) {
            return;
        }

        if (activationHelper.isActivated()) {
            return;
        }

        // The schedule is cancelled once this callback fires.
        vpnControl.disconnect((SimpleCallbackAPI<Void>) (result) -> onScheduledCancel(context, result));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = createAlarmIntent(context);
        if (alarmManager != null) {
            logger.warn("MDM: startSchedule() Starting AlarmManager schedule");
            // The first alarm fires at the current time, then every 60000 ms; RTC_WAKEUP wakes the
            // device for each firing.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), SCHEDULE_INTERVAL_MS, pending);
        } else {
            logger.warn("MDM: startSchedule() Starting CommonTaskScheduler schedule");
            // Publishing the task under the class lock pairs with the lock in cancelSchedule.
            synchronized (ManagedConfigBroadcastReceiver.class) {
                // With an initial delay of 0 and a period of 60000 ms, each run broadcasts back to
                // this receiver through runScheduledCheck.
                scheduledTask = TaskScheduler.INSTANCE.scheduleRepeating(() -> runScheduledCheck(context),
                        0, SCHEDULE_INTERVAL_MS);
            }
        }
    }

    public static void onScheduledCancel(final Context context, final Void result) {
        cancelSchedule(context);
    }

    public static void cancelSchedule(final Context context) {

        // A running task means the TaskScheduler path was used, so the method returns without
        // touching AlarmManager.
        synchronized (ManagedConfigBroadcastReceiver.class) {
            if (scheduledTask != null) {
                logger.warn("MDM: cancelSchedule() Cancelling CTS schedule");
                scheduledTask.cancel();
                scheduledTask = null;
                return;
            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The rebuilt PendingIntent has the same request code and receiver intent as the scheduled
        // one, which lets AlarmManager.cancel match the alarm; a null result skips the cancel.
        PendingIntent pending = createAlarmIntent(context);
        if (pending != null && alarmManager != null) {
            logger.warn("MDM: cancelSchedule() Cancelling AlarmManager schedule");
            alarmManager.cancel(pending);
        }
    }

    public static void runScheduledCheck(final Context context) {
        Intent receiverIntent = createReceiverIntent(context);
        // This explicit broadcast reaches onReceive, so a scheduled tick behaves like an alarm
        // firing.
        BroadcastHelper.sendBroadcast(context, receiverIntent);
    }

    public static Intent createReceiverIntent(final Context context) {
        Intent intent = new Intent(context, ManagedConfigBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static PendingIntent createAlarmIntent(final Context context) {
        Intent intent = createReceiverIntent(context);
        // REQUEST_CODE is shared by scheduling and cancelling; FLAG_CANCEL_CURRENT replaces any
        // existing matching PendingIntent with a new one.
        return BroadcastHelper.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
}

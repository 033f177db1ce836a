/*
 * Receives system and app broadcasts and turns them into actions on the cache engine. Boot,
 * shutdown, package upgrade, user-present and location-provider changes are handled inline, and so
 * are command broadcasts 119 and 117. Every other intent is wrapped in the "nestedIntent" extra
 * and handed to ServiceManagerIntentService through ServiceLauncher. The static helpers build
 * ACTION_COMMAND intents carrying an int command code and an optional extra, send them as
 * broadcasts, and post or cancel notifications keyed by the notification type's id. Dependencies
 * are injected at the start of each onReceive, so the instance methods rely on that having run
 * first. Re-enabling after boot or upgrade goes through reenable, which on multi-user devices
 * waits for the user through the static pendingReenable flag.
 */
package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.UserManager;

import androidx.core.app.NotificationCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.ProviderInjector;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.manager.EventBus;
import com.velledex.util.StartServiceJob;
import com.velledex.utilities.Constants;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.DcpCacheState;
import app.cache2.ForwardingConfigFactory;
import app.cache2.NetworkStateTracker;
import objectstore.ObjectStoreManager2;
import setupwizard.AbstractSetupWizard;
import datasource.DataSourceFactory;
import broadcast.BroadcastHelper;
import billing.AbstractProductManagerFactory;

import java.nio.charset.Charset;

import javax.inject.Inject;

import app.problemreport.AutoReenabler;
import app.problemreport.CacheFileManager;
import app.core.ConfigHolder;
import app.problemreport.MetricsRecorder;
import app.problemreport.NotificationChannels;
import app.problemreport.PlatformRestrictions;
import app.problemreport.ProxyController;
import client.ClientContext;

import org.slf4j.Logger;

import app.dcp.ProxyListener;
import app.dcp.ProxyTracker;
import fenranix.PendingNotificationStore;
import permissions.PermResultHandlerFactory;
import permissions.PermissionUtils;
import app.activation.AppNotifications;
import app.activation.ServiceLauncher;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.VpnController;
import com.velledex.common.objectstore.ObjectStoreManager;

/**
 * Declared abstract, so any registered receiver is a subclass; the non-final hooks such as
 * shouldReenableOnBoot, onServiceStartFailed and reenable are where a subclass can change
 * behaviour.
 */
public abstract class ServiceManager extends BroadcastReceiver {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ServiceManager.class.getSimpleName());

    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Posts a notification whose tap opens an activity through the given intent. The type filter
     * wins over everything: a disallowed type is dropped even when mustShow is true. Otherwise
     * mustShow bypasses the GUI_NOTIFICATION_ICON_SHOW preference. The id is type.getId(), so
     * posting the same type again replaces the earlier notification, and cancelNotification
     * removes it.
     */
    public static void showNotification(Context ctx, UiHelper.NotificationType type, String title, String msg, int
            icon, Intent intent, boolean mustShow, PreferenceApi preferences, boolean cancelable) {
        // Do nothing if this notification type isn't allowed
        if(!UiHelper.isNotificationAllowed(type, preferences)) {
            return;
        }

        if (mustShow || preferences.isPrefEnabled(PrefKey.GUI_NOTIFICATION_ICON_SHOW)) {
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // A null title or message becomes an empty string, so the builder is never given null
            // text.
            title = (String) org.apache.commons.lang3.StringUtils.defaultString(title, "");
            msg = (String) org.apache.commons.lang3.StringUtils.defaultString(msg, "");
            NotificationCompat.Builder builder = AppNotifications.instance(ctx)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(icon)
                    .setContentIntent(BroadcastHelper.getPendingActivity(ctx,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setColor(-16777216);
            Notification n = builder.build();

            // Non-cancelable notifications get FLAG_NO_CLEAR, so the user's clear-all action
            // leaves them in place; they go away only through cancelNotification or a replacement
            // with the same id.
            if (!cancelable) {
                n.flags |= Notification.FLAG_NO_CLEAR;
            }

            mNotificationManager.notify(type.getId(), n);
        }
    }

    /**
     * Same filtering and posting as showNotification, but the tap sends the intent as a broadcast
     * with request code 0 instead of starting an activity. With FLAG_UPDATE_CURRENT and a fixed
     * request code, a later call with a matching intent updates the extras of the existing
     * PendingIntent rather than creating a second one.
     */
    public static void showNotificationDirect(Context ctx, UiHelper.NotificationType type, String title, String msg, int icon, Intent intent, boolean mustShow, PreferenceApi preferences, boolean cancelable) {
        // Do nothing if this notification type isn't allowed
        if(!UiHelper.isNotificationAllowed(type, preferences)) {
            return;
        }

        if (mustShow || preferences.isPrefEnabled(PrefKey.GUI_NOTIFICATION_ICON_SHOW)) {
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            title = (String) org.apache.commons.lang3.StringUtils.defaultString(title, "");
            msg = (String) org.apache.commons.lang3.StringUtils.defaultString(msg, "");

            NotificationCompat.Builder builder = AppNotifications.instance(ctx)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(icon)
                    .setContentIntent(BroadcastHelper.getPendingBroadcast(ctx,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setColor(-16777216);
            Notification n = builder.build();

            if (!cancelable) {
                n.flags |= Notification.FLAG_NO_CLEAR;
            }

            mNotificationManager.notify(type.getId(), n);
        }
    }

    /**
     * Despite the name, nothing is started here: the intent is delivered as a broadcast, so every
     * command helper below ends in a broadcast.
     */
    public static void startServiceIntent(Context context, Intent intent) {
        BroadcastHelper.sendBroadcast(context, intent);
    }

    public static void cancelNotification(Context ctx, UiHelper.NotificationType type) {
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(type.getId());
    }

    /**
     * Stores ENABLED as true if it is not already set, then raises a LICENSES_CHANGE event on the
     * service; the boolean returned by isFeatureEnabled is ignored here.
     */
    public static void enableAndNotify(PreferenceApi prefs, Context ctx, CacheService2 service) {
        if (!prefs.isPrefEnabled(PrefKey.ENABLED)) {
            prefs.setBoolPref(PrefKey.ENABLED, true);
        }
        service.isFeatureEnabled(Constants.VpnEvent.LICENSES_CHANGE);
    }

    @Inject public ClientContext jobQueue;
    @Inject public PreferenceApi preferences;
    @Inject public ConnectionManager configStore;
    @Inject public CacheFileManager cacheRefresher;
    @Inject public AutoReenabler autoReenabler;
    @Inject public DcpCacheState backgroundWorker;
    @Inject public NetworkStateTracker connectionInfo;
    @Inject public ProxyTracker userSessionTracker;
    @Inject public VpnController locationTracker;
    @Inject public CacheService2 serviceController;
    @Inject public ProxyListener networkStateHelper;
    @Inject public PlatformRestrictions serviceStarter;
    @Inject public AbstractProductManagerFactory agentController;
    public ObjectStoreManager dbManager;
    @Inject public PermResultHandlerFactory locationPolicy;
    @Inject public ProxyController proxyController;
    @Inject public NotificationChannels statsCollector;
    @Inject public EventBus eventBus;
    @Inject public FeatureManager notificationSettings;
    @Inject public ObjectStoreManager2 deviceIdProvider;
    @Inject public DataSourceFactory timeProvider;
    @Inject public PendingNotificationStore appStateTracker;
    @Inject public MetricsRecorder metricsRecorder;
    public ConfigHolder configHolder;
    @Inject public ControlMessageFactory fcmSettings;

    public boolean registered = false;

    /**
     * Static, so it is shared by every instance of the receiver and is lost when the process ends.
     */
    public static boolean ready = false;
    // Set when re-enabling has to wait until the user is present
    public static boolean pendingReenable = false;

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean ready) {
        ServiceManager.ready = ready;
    }

    /**
     * Sends command 5 to enable or 4 to disable. onReceive handles only 119 and 117 inline, so
     * these codes are forwarded to the intent service.
     */
    public static void sendToggleCommand(Context context, boolean enableIt) {
        startServiceIntent(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command",
                enableIt ? 5 : 4));
    }

    public static void sendCommand(Context context, int command) {
        startServiceIntent(context,
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", command));
    }

    /**
     * Sends command 503; onPackageReplaced calls it right after disabling the proxy.
     */
    public void sendRefreshCommand(Context context) {
        sendCommand(context, 503);
    }

    /**
     * The extra key is free-form, and the receiving side reads the value under the same key. For
     * example, sendDefaultCommand uses "com.velledex.cacheengine.int", and the intent service
     * reads that key for command 16.
     */
    public static void sendCommandWithInt(Context context, int command, String extra, int value) {
        startServiceIntent(context,
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", command).putExtra(extra, value));
    }

    public static void sendCommandWithString(Context context, int command, String extra, String value) {
        startServiceIntent(context,
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", command).putExtra(extra, value));
    }

    public static void sendDefaultCommand(Context context) {
        sendCommandWithInt(context, 113, "com.velledex.cacheengine.int", 114);
    }

    public static void sendCommandWithParcelable(Context context, int command, String extra, Parcelable value) {
        startServiceIntent(context, 
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("com.velledex.cacheengine.command", command).putExtra(extra, value));
    }
    
    /**
     * Only the error's message travels, as the string extra of command 115, so an error without a
     * message arrives as a null string extra.
     */
    public static void sendFatalError(Context context, FatalError error) {
        sendCommandWithString(context, 115, "com.velledex.cacheengine.string", error.getMessage());
    }

    /**
     * Only two kinds of failure are escalated: messages containing "EMFILE" or "Cursor window
     * allocation" become command 115 broadcasts. An exception without a message is only logged,
     * and any other message leads to no action at all.
     */
    public static void handleException(Context context, Exception ex) {
        if (ex.getMessage() == null) {
            logger.warn("Exception without message, ignored: {}", ex.toString());
            return;
        }
        if (ex.getMessage().contains("EMFILE")) {
            sendFatalError(context, new FatalError(ex));
        } else if (ex.getMessage().contains("Cursor window allocation")) {
            sendFatalError(context, new FatalError(ex));
        }
    }
    /**
     * Empty hook that onReceive calls when ServiceLauncher.launch returns null; a subclass can
     * override it to react.
     */
    public void onServiceStartFailed(Context context) {
    }

    /**
     * With fewer than two users the service is re-enabled at once; otherwise the re-enable waits
     * for ACTION_USER_PRESENT through pendingReenable. For example, a count of 1 re-enables now
     * and a count of 3 defers. A RuntimeException while reading the count falls back to
     * re-enabling at once instead of deferring.
     */
    public void checkMultiUser(Context appContext) {
        try {
            final UserManager userManager = (UserManager) appContext.getSystemService(Context.USER_SERVICE);
            int userCount = userManager.getUserCount();
            if (userCount < 2) {
                reenable(appContext);
            } else {
                pendingReenable = true;
            }
        } catch (RuntimeException e) {
            logger.error("Can't check multiuser", e);
            reenable(appContext);
        }
    }

    /**
     * When the stored advertising id equals the literal compared below, clears it along with
     * DEVICE_GUID and MMC_AGENT_GUID and removes the purchase step from setup. It then asks
     * agentController to refresh everything and calls interrupt on whatever getCacheInfo returns,
     * if that is not null.
     */
    public final void resetIfAaidInvalid() {
        final String aaid = preferences.getStringPref(PrefKey.ANDROID_ADVERTISING_ID);
        if (org.apache.commons.lang3.StringUtils.equals(aaid, "00000000-0000-0000-0000-000000000000")) {
            logger.warn("AAID is invalid, resetting agent");

            preferences.clearPref(PrefKey.ANDROID_ADVERTISING_ID);
            preferences.clearPref(PrefKey.DEVICE_GUID);
            AbstractSetupWizard.removePurchaseStep(preferences);
            preferences.clearPref(PrefKey.MMC_AGENT_GUID);
            agentController.refreshAll();

            if (backgroundWorker.getCacheInfo() != null) {
                backgroundWorker.getCacheInfo().interrupt();
            }
        }
    }

    /**
     * Always true here. reenable schedules a start only when this returns true, so a subclass can
     * return false to keep boot and upgrade from restarting the service.
     */
    public boolean shouldReenableOnBoot() {
        return true;
    }

    /**
     * The proxy is disabled first, then the re-enable decision is made (immediate or deferred).
     * Only after that are the cache flushed and the pending notifications and metrics cleared.
     */
    public void onDeviceBoot(Context appContext) {
        logger.warn("Device boot, disabling proxy");

        proxyController.disable();

        checkMultiUser(appContext);

        cacheRefresher.flush();
        appStateTracker.clearPending();
        metricsRecorder.clear();
    }

    public void onDeviceShutdown(Context appContext) {
        logger.warn("Device shutdown, disabling proxy");

        proxyController.disable();
    }

    /**
     * Acts only when the GPS provider is on, and then requests the dangerous permissions built
     * from locationTracker and notificationSettings; turning location off does nothing here.
     */
    public final void onProvidersChanged(Intent intent, Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gps) {
            PermissionUtils.requestPermissions(context, PermissionUtils.getDangerousPermissions(null, locationTracker, notificationSettings, null), preferences, locationPolicy);
        }
    }

    /**
     * Runs after an app update. The heartbeat alarm is cancelled by rebuilding a PendingIntent
     * with the same action, package and component and the 3 passed to getPendingService.
     * AlarmManager.cancel only matches an equal PendingIntent, so changing any of these would
     * leave the old alarm armed.
     */
    public void onPackageReplaced(Context context) {
        proxyController.disable();
        sendRefreshCommand(context);

        final AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.velledex.cacheengine.HEARTBEAT");
        intent.setPackage(context.getPackageName());
        intent.setComponent(new ComponentName(context, ServiceManager.class.getName()));
        alm.cancel(BroadcastHelper.getPendingService(context,
                3, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));

        logger.warn("Package upgraded");

        // The path and database migrations and the YML and icon copies all return before reenable
        // is reached.
        CacheInitializer.migrateMoboPaths(context);
        CacheInitializer.migrateOdb(preferences, deviceIdProvider, timeProvider.getSource());

        String embeddedYmlFilename = preferences.getStringPref(PrefKey.EMBEDDED_YML_FILENAME);
        CacheInitializer.copyYmlFiles(context, embeddedYmlFilename);
        CacheInitializer.copyWifiSecurityIcon(context, true);

        removeDeprecatedPrefs(context);

        // always re-enable the service on package upgrade (version change)
        reenable(context);
        // The cache flush and the clearing of UPGRADE_REQUIRED follow reenable. The AAID check and
        // FORCE_MMC_REGISTRATION come last, so registration is forced even when no reset happened.
        cacheRefresher.flush();
        preferences.setBoolPref(PrefKey.UPGRADE_REQUIRED, false);

        // Reset the AAID if it's invalid
        resetIfAaidInvalid();

        preferences.setBoolPref(PrefKey.FORCE_MMC_REGISTRATION, true);
    }

    /**
     * Consumes the deferred re-enable set by checkMultiUser. The flag is cleared after reenable,
     * so later unlocks do nothing until checkMultiUser sets it again.
     */
    public final void onUserPresent(Context appContext) {
        logger.warn("User present");
        if (pendingReenable) {
            reenable(appContext);
            pendingReenable = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((ProviderInjector) ComponentProvider.INSTANCE.getComponent(context.getApplicationContext()).get()).injectReceiver(this);

        // Gives -1 when the intent has no command extra, so only ACTION_COMMAND intents carrying
        // 119 or 117 take the inline branches below.
        final int MAIN_COMMAND = intent.getIntExtra("com.velledex.cacheengine.command", -1);

        final String action = intent.getAction();
        logger.info("SvcMgr: Received action {} - {} - {}", action, intent, intent.getExtras());
        if ("com.velledex.cacheengine.AUTOREENABLE".equals(action)) {
            autoReenabler.refresh();
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            onPackageReplaced(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onDeviceBoot(context);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            onUserPresent(context);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            onDeviceShutdown(context);
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            onProvidersChanged(intent, context);
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && MAIN_COMMAND == 119) {
            // Clears the captive-portal state and any app pause. On Wi-Fi only, it then re-checks
            // the forwarding config, which can disable CONNECTION_CHANGE.
            logger.warn("CAPTIVE_PORTAL_LOGGED_IN");
            serviceController.setCaptivePortalState(false);
            resumeApps();
            if (connectionInfo.getConnectionType().equals(ConnectionType.WIFI)) {
                checkDcpConfiguration(context);
            }
        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && MAIN_COMMAND == 117) {
            resumeApps();
        } else {
            // Everything else, including other ACTION_COMMAND codes and connectivity broadcasts,
            // is wrapped unchanged in the nestedIntent extra, and the intent service unwraps it on
            // its worker thread. A null from launch means the service was not started, and that
            // case goes to onServiceStartFailed.
            final Intent parsedIntent = new Intent(context, ServiceManagerIntentService.class);
            parsedIntent.putExtra("nestedIntent", intent);
            if (ServiceLauncher.launch(context, parsedIntent, serviceStarter, jobQueue, preferences, true) == null) {
                onServiceStartFailed(context.getApplicationContext());
            } else {
                logger.info("SvcMgr: started intent svc {}", parsedIntent);
            }
        }

    }

    // Clears the excessive-restarts flag and schedules the service start when enabled
    public void reenable(Context appContext) {
        // A shutdown for excessive restarts is cleared here whether or not a start follows.
        if (preferences.isPrefEnabled(PrefKey.DISABLED_EXCESSIVE_RESTARTS)) {
            logger.warn("Re-enabling after disabled for excessive restarts");
            preferences.setBoolPref(PrefKey.DISABLED_EXCESSIVE_RESTARTS, false);
        }

        if(shouldReenableOnBoot()) {
            if (preferences.isPrefEnabled(PrefKey.ENABLED)) {
                // Reaching this means ENABLED counted as enabled without a stored value. Writing
                // it makes later reads stop depending on that.
                if (!preferences.hasPref(PrefKey.ENABLED)) {
                    preferences.setBoolPref(PrefKey.ENABLED, true);
                }
                logger.error("onBoot: startService");
                // The start goes through JobScheduler rather than happening here, and resetState
                // runs right after the scheduling call, not when the job runs.
                scheduleStartServiceJob(appContext);
                serviceController.resetState();
            }
        }
    }

    /**
     * The job id is fixed at 0, so a second call replaces the pending job instead of queueing
     * another, and the job needs any network. Below Android O nothing is scheduled, so reenable
     * then only resets the service state.
     */
    public final void scheduleStartServiceJob(Context appContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final JobScheduler jobScheduler = ((JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE));
            jobScheduler.schedule(new JobInfo.Builder(0, new ComponentName(appContext, StartServiceJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        }
    }

    /**
     * Called from onPackageReplaced, so the three deprecated keys are removed on each upgrade; a
     * warning is logged only for a key where removePref returns true.
     */
    public void removeDeprecatedPrefs(Context appContext) {
        if (preferences.removePref(PrefKey.DEPRECATED_USE_CHROME_DCP_FORWARDING)) {
            logger.warn("Removed deprecated shared pref: " + PrefKey.DEPRECATED_USE_CHROME_DCP_FORWARDING);
        }

        if (preferences.removePref(PrefKey.DEPRECATED_BYAPP)) {
            logger.warn("Removed deprecated shared pref: " + PrefKey.DEPRECATED_BYAPP);
        }

        if (preferences.removePref(PrefKey.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY)) {
            logger.warn("Removed deprecated shared pref: " + PrefKey.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY);
        }
    }

    /**
     * Clearing PAUSE_APP undoes the pause that command 116 sets in the intent service, and
     * APPS_CHANGED lets the service react. Commands 119 and 117 both end here.
     */
    public void resumeApps() {
        preferences.clearPref(PrefKey.PAUSE_APP);
        serviceController.isFeatureEnabled(Constants.VpnEvent.APPS_CHANGED);
    }

    /**
     * Runs only when the service is enabled or was shut down for excessive restarts. Builds the
     * forwarding config for the current slot's Wi-Fi flag and disables CONNECTION_CHANGE only when
     * forwarding is enabled and SSL is used; any other combination just logs.
     */
    public void checkDcpConfiguration(Context context) {
        boolean dasEnabled = preferences.isPrefEnabled(PrefKey.ENABLED) || preferences.isPrefEnabled(PrefKey.DISABLED_EXCESSIVE_RESTARTS);
        if (dasEnabled) {
            ConnectionInfo currentSlot = backgroundWorker.getCurrentSlot();
            DataCompressionProxyForwardingConfig config = ForwardingConfigFactory.createForwardingConfig(backgroundWorker, preferences, configStore, currentSlot.isWifi());

            if (config.isEnableForwarding() && config.isUseSSL()) {
                serviceController.disableFeature(Constants.VpnEvent.CONNECTION_CHANGE);
            } else {
                logger.info("dcp configuration does not have enable forwarding and does not use SSL.");
            }
        }
    }
}

/*
 * Handles install, upgrade and broadcasts for the preload service: it seeds and migrates
 * preference values, computes the stored optimization level, and drives a EULA reminder. onInstall
 * and onUpgrade both run migrateSettings and applyOptimizationLevel, but in opposite orders, and
 * the upgrade path also starts an intent service and hides a launcher activity. The reminder is an
 * RTC alarm whose PendingIntent targets this receiver with the SHOW_EULA action. onReceive turns
 * that broadcast into a notification unless the carrier is restricted or the service is VPN-typed,
 * and cancelEulaNotification removes both the alarm and the notification. All state is kept in the
 * injected PreferenceStore and the global config.
 */
package com.melvinor.cachefront.preload;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.melvinor.cachefront.preload.wifisecurity.PreloadSecureWifiSettings;
import com.melvinor.cachefront.preload.wifisecurity.PreloadServiceIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import e.i.e.j_2;

import f.c.a.b.d.m.r.a;
import mobo.cachefront.app.core.AppComponent;
import mobo.engine.licensing.service.ServiceInfo;
import mobo.engine.manager.service.ServiceHandler;
import mobo.engine.prefs.PreferenceDefaults;
import mobo.engine.prefs.PreferenceStore;
import mobo.engine.util.NotificationHelper;
import mobo.engine.util.ServiceStarter;

import org.slf4j.Logger;

public class PreloadServiceManager extends ServiceManager {

    /**
     * Shared logger; the instance callbacks also pass it into setOptimizationLevel and
     * disableLauncherIcon.
     */
    public static final Logger log = MoboLogger.INSTANCE.getLogger(PreloadServiceManager.class.getSimpleName());

    /**
     * Stores the configured maximum show count as the shown count, so scheduleEulaAlarm's
     * below-maximum test fails from then on, then cancels the pending alarm and removes the posted
     * notification.
     */
    public static void cancelEulaNotification(Context c, PreferenceStore preferences) {
        preferences.putInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN, MoboConfigInstance.get().getGlobal().getEULAMaxTimesShown());
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // scheduleEulaAlarm gets its intent from the same builder, so the intent cancelled here
        // matches the one handed to the alarm.
        PendingIntent eulaIntent = getEulaPendingIntent(c);
        eulaIntent.cancel();
        am.cancel(eulaIntent);
        // 4795 is the id of the EULA notification
        ((NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE)).cancel(4795);
    }

    /**
     * The broadcast is addressed to this class by name, so onReceive here gets the SHOW_EULA
     * action whether the alarm fires it or it is cancelled.
     */
    public static PendingIntent getEulaPendingIntent(Context c) {
        Intent i = new Intent("com.velledex.cacheengine.SHOW_EULA");
        i.setComponent(new ComponentName(c, PreloadServiceManager.class.getName()));
        return a.Y0(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * For secure-wifi services this only acts when no level has been stored yet. If ENABLED reads
     * true and passes the contains check, the level is computed with optimization on; otherwise
     * ENABLED is forced to true but the level is computed with optimization off, which gives "0".
     * Other services get the configured level written every time.
     */
    public static void applyOptimizationLevel(Context c, ServiceInfo serviceInfo,
                                              PreferenceStore preferences) {
        if (serviceInfo.isSecureWifi()) {
            if (!preferences.contains(MelvinorPreference.OPTIMIZATION_LEVEL, false)) {
                if (preferences.getBoolean(MelvinorPreference.ENABLED) && preferences
                        .contains(MelvinorPreference.ENABLED, false)) {

                    setOptimizationLevel(c, preferences, true, serviceInfo, log);
                } else {
                    preferences.putBoolean(MelvinorPreference.ENABLED, true);
                    setOptimizationLevel(c, preferences, false, serviceInfo, log);
                }
            }
        } else {
            String level = MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel();
            log.warn("Setting optimization_level to {}", level);
            preferences.putString(MelvinorPreference.OPTIMIZATION_LEVEL, level);
        }
    }

    /**
     * Returns false only when the current operator code matches an entry in the config's allow
     * list, ignoring case; for example, operator "310260" with an allow list holding "310260"
     * gives false. A null operator stays restricted. An empty operator falls back to the value
     * last cached in NETWORK_OPERATOR, and a non-empty one refreshes that cache.
     */
    public static boolean isRestrictedMccmnc(Context context, GlobalConfig config,
                                             PreferenceStore preferences) {
        // A null config means the global one; setOptimizationLevel and onReceive both call it this
        // way.
        if (config == null) {
            config = MoboConfigInstance.get().getGlobal();
        }
        // Starts out restricted, so any failure to match denies optimization.
        boolean isRestricted = true;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        if (networkOperator != null) {
            if (networkOperator.equalsIgnoreCase("")) {
                networkOperator = preferences.getString(MelvinorPreference.NETWORK_OPERATOR);
            } else {
                preferences.putString(MelvinorPreference.NETWORK_OPERATOR, networkOperator);
            }
            for (String allowedNetworkOperator : config.getAllowOptimizationByMccMnc()) {
                if (allowedNetworkOperator.equalsIgnoreCase(networkOperator)) {
                    isRestricted = false;
                    break;
                }
            }
        }
        log.debug("isRestrictedMccmnc=" + isRestricted + " networkOperator=" + networkOperator);
        return isRestricted;
    }

    /**
     * Chooses the activity to hide by service kind and disables its component without killing the
     * app. Errors are only logged at debug level, so handleUpgrade still finishes if the component
     * cannot be changed.
     */
    public static void disableLauncherIcon(ServiceInfo serviceInfo, Context c,
                                            Logger log) {
        PackageManager pm = c.getPackageManager();
        Class activityToDisable =
                serviceInfo.
                        isSecureWifi() ? PreloadSecureWifiSettings.class : DataOptimizerMainScreen.class;

        log.warn("Disabling launcher icon for {}", activityToDisable);
        try {
            pm.setComponentEnabledSetting(
                    new ComponentName(c, activityToDisable),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            log.debug("Error disabling launcher icon", e);
        }
    }

    /**
     * Clears the VPN flags for VPN-typed services and drops BOKU_KEY. It re-arms the EULA alarm
     * while the EULA is not accepted, and starts the retry-server service when AOID differs from
     * its default.
     */
    public static void migrateSettings(Context context, ServiceInfo serviceInfo,
                                       PreferenceStore preferences, ServiceHandler handler) {

        if (serviceInfo.getServiceType() == ServiceType.VPN) {
            preferences.putBoolean(MelvinorPreference.VPN_REVOKED, false);
        }

        if (preferences.remove(MelvinorPreference.BOKU_KEY)) {
            log.debug("key removed successfuly.");
        }

        if (serviceInfo.getServiceType() == ServiceType.VPN) {
            preferences.putBoolean(MelvinorPreference.HASVPN, false);
        }

        // EULA state 3 means the EULA was accepted
        if (preferences.getInt(MelvinorPreference.EULA_STATE) != 3) {
            scheduleEulaAlarm(context, preferences);
        }
        // The retry service starts only when AOID has moved away from the value PreferenceDefaults
        // supplies for it.
        if (preferences.getLong(MelvinorPreference.AOID) != new PreferenceDefaults().get(
                MelvinorPreference.AOID).getLongValue()) {
            Intent i = new Intent(context, SecureWifiRetryServerIntentService.class);
            ServiceStarter.start(context, i, handler,
                    serviceInfo, false);
        }
    }

    /**
     * Steps run in this order: log the state, reapply the optimization level, start
     * PreloadServiceIntentService, migrate settings, then disable the launcher icon. Here
     * applyOptimizationLevel runs before migrateSettings, the reverse of onInstall.
     */
    public static void handleUpgrade(Context context, ServiceInfo serviceInfo,
                                     PreferenceStore preferences, ServiceHandler handler) {

        log.debug("onUpgrade: " + "contains OPTIMIZATION_LEVEL=" +
                preferences.contains(MelvinorPreference.OPTIMIZATION_LEVEL,
                        false) + " ENABLED=" +
                preferences.getBoolean(
                        MelvinorPreference.ENABLED) + " contains ENABLED=" + preferences.contains(MelvinorPreference.ENABLED,
                false) +
                " OPTIMIZATION_LEVEL=" +
                preferences.getString(MelvinorPreference.OPTIMIZATION_LEVEL)
        );
        applyOptimizationLevel(context, serviceInfo, preferences);
        Intent i = new Intent(context,
                PreloadServiceIntentService.class);
        // Tags the intent with the package-replaced action under extracaller, marking it as
        // started from the upgrade path.
        i.putExtra("extracaller",
                "android.intent.action.MY_PACKAGE_REPLACED");
        ServiceStarter.start(context, i, handler, serviceInfo,
                false);
        migrateSettings(context, serviceInfo, preferences, handler);
        disableLauncherIcon(serviceInfo, context, log);

    }

    /**
     * For secure-wifi services the level is "1" only when enableOptimization is true and the
     * carrier is not restricted; otherwise it is "0". For example, enabling on an allow-listed
     * operator stores "1", and enabling on any other operator stores "0". Other services ignore
     * the flag and store the configured level. The settings screen's background task also calls
     * this.
     */
    public static void setOptimizationLevel(Context c, PreferenceStore preferences,
                                            boolean enableOptimization,
                                            ServiceInfo serviceInfo, Logger log) {
        String level = "0";
        if (serviceInfo.isSecureWifi()) {
            if (!enableOptimization) {
                level = "0";
            } else {
                if (isRestrictedMccmnc(c.getApplicationContext(),
                        null,
                        preferences)) {
                    level = "0";
                } else {
                    level = String.valueOf(1);
                }
            }
        } else {
            level = MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel();
        }
        log.warn("Setting optimization_level to {}", level);
        preferences.putString(MelvinorPreference.OPTIMIZATION_LEVEL, level);
    }

    /**
     * Sets a one-shot RTC alarm at EULA_SHOWN_TIME while the shown count is below the configured
     * maximum. After cancelEulaNotification writes the maximum, for example 3, the test 3 < 3
     * fails and nothing is scheduled. A time already in the past makes the alarm fire at once.
     */
    public static void scheduleEulaAlarm(Context context,
                                         PreferenceStore preferences) {
        if (preferences.getInt(MelvinorPreference.EULA_NOTIFICATION_SHOWN) <
                MoboConfigInstance.get().getGlobal().getEULAMaxTimesShown()) {
            long scheduleStartTime = preferences.getLong(MelvinorPreference.EULA_SHOWN_TIME);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC, scheduleStartTime,
                    getEulaPendingIntent(context));
        }
    }

    /**
     * Migrates settings, applies the level, then forces ENABLED to true before handing over to the
     * base install. On a store with no ENABLED entry, the secure-wifi branch therefore stores
     * level "0".
     */
    @Override
    public void onInstall(Context c) {

        ServiceInfo serviceInfo = this.serviceInfo;
        PreferenceStore preferences = this.preferences;
        migrateSettings(c, serviceInfo, preferences, handler);
        applyOptimizationLevel(c, serviceInfo, preferences);
        preferences.putBoolean(MelvinorPreference.ENABLED, true);
        super.onInstall(c);
    }

    @Override
    public void onUpgrade(Context c) {

        // The upgrade steps run before the base class's own upgrade handling.
        handleUpgrade(c, serviceInfo, preferences, handler);
        super.onUpgrade(c);
    }

    /**
     * Injects dependencies first, because preferences and serviceInfo are read right after. A
     * SHOW_EULA broadcast on an allowed carrier posts the EULA notification, except for VPN-typed
     * services, where it is only logged. Any other intent, including SHOW_EULA on a restricted
     * carrier, goes to the base receiver.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        ((AppComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(context.getApplicationContext()).getComponent()).injectServiceManager(this);
        if ("com.velledex.cacheengine.SHOW_EULA".equals(
                intent.getAction()) && !isRestrictedMccmnc(
                context,
                null, preferences)) {

            if (serviceInfo.getServiceType() == ServiceType.VPN) {
                log.warn("Suppressing EULA for VPN version");
            } else {

                j_2 builder =
                        NotificationHelper.createBuilder(context);
                builder.e(CacheUtilities.getApplicationName(context));
                builder.d(context.getString(
                        R.string.eula));
                builder.f(2, true);

                builder.t.icon=R.drawable.ic_notification_do;
                Intent notifyIntent = new Intent(context, EULAActivity.class);

                PendingIntent intentBack = a.X0(context, 1, notifyIntent,
                        335577088);
                builder.g = intentBack;

                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Posts under the same id that cancelEulaNotification removes, so accepting the
                // EULA clears this notification.
                notificationManager.notify(4795,
                        builder.b());
            }
        } else {
            super.onReceive(context, intent);
        }
    }
}

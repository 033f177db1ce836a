package app.activation;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;

/**
 * Starts the app's services within the platform's background limits. A plain startService is tried
 * first; when the platform refuses it (the app is in the background, Android 8 and later) the refusal
 * is recorded (BACKGROUND_EXECUTION_LIMITS_DETECTED, and PlatformRestrictions switches to the
 * foreground path) and the service is started as a foreground service if it promises to call
 * startForeground: the core service always does (Foregrounder), helper services only when the
 * caller says so.
 *
 * launch, start and startService are the same operation under the names its callers use; each
 * returns the started service's component, or null when it could not be started.
 */
public final class ServiceLauncher {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ServiceLauncher.class.getSimpleName());

    private ServiceLauncher() {
    }

    public static ComponentName launch(Context context, Intent intent, PlatformRestrictions restrictions,
                                       ClientContext clientContext, PreferenceApi prefs) {
        return launch(context, intent, restrictions, clientContext, prefs, false);
    }

    /**
     * @param foregroundHelper true when the service started is a helper service that calls
     *     startForeground itself, so it may be started as a foreground service
     */
    public static ComponentName launch(Context context, Intent intent, PlatformRestrictions restrictions,
                                       ClientContext clientContext, PreferenceApi prefs, boolean foregroundHelper) {
        boolean core = isCoreService(intent, clientContext);
        boolean mayForeground = foregroundHelper || core;
        if (core) {
            // the core service always goes foreground with its status notification (Foregrounder)
            intent.putExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", true);
        }
        boolean canForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mayForeground;
        if (canForeground && restrictions != null && restrictions.isForeground()) {
            return startForeground(context, intent);
        }
        try {
            return context.startService(intent);
        } catch (IllegalStateException e) {
            LOG.warn("startService refused for {}: {}", intent.getComponent(), e.getMessage());
            if (prefs != null) {
                prefs.putBoolean(PrefKey.BACKGROUND_EXECUTION_LIMITS_DETECTED, true);
            }
            if (!canForeground) {
                return null;
            }
            if (restrictions != null) {
                restrictions.setForeground(true);
            }
            return startForeground(context, intent);
        } catch (SecurityException e) {
            LOG.error("startService not allowed for {}", intent.getComponent(), e);
            return null;
        }
    }

    public static ComponentName start(Context context, Intent intent, PlatformRestrictions restrictions,
                                      ClientContext clientContext, PreferenceApi prefs) {
        return launch(context, intent, restrictions, clientContext, prefs);
    }

    public static ComponentName startService(Context context, Intent intent, PlatformRestrictions restrictions,
                                             ClientContext clientContext, PreferenceApi prefs) {
        return launch(context, intent, restrictions, clientContext, prefs);
    }

    static boolean isCoreService(Intent intent, ClientContext clientContext) {
        ComponentName target = intent.getComponent();
        Class<?> core = clientContext == null ? null : clientContext.getServiceClass();
        return target != null && core != null && core.getName().equals(target.getClassName());
    }

    static ComponentName startForeground(Context context, Intent intent) {
        try {
            LOG.warn("starting foreground service {}", intent.getComponent());
            // the service started so must call startForeground: Foregrounder does it for this extra
            intent.putExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", true);
            return context.startForegroundService(intent);
        } catch (IllegalStateException | SecurityException e) {
            LOG.error("startForegroundService failed for {}", intent.getComponent(), e);
            return null;
        }
    }
}

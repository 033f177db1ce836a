package app.problemreport;

import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ValueGetter;

/**
 * Automatic securing of Wi-Fi traffic. In automatic mode (the default) the traffic of every app is
 * secured (sent through the secure proxy) while protection is enabled; in manual mode the user turns
 * protection on and off. The configuration gives the defaults; the user's choice is kept in the
 * preferences.
 */
public class AutoSecureController {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AutoSecureController.class.getSimpleName());

    public final PreferenceApi prefs;

    /** Configured default for protection, used until the user chooses. */
    public volatile boolean protectByDefault = true;

    /** Gives the current traffic-redirecting state of the service. */
    public volatile ValueGetter stateGetter;

    /** Whether traffic is being secured now (protection on and the service redirecting traffic). */
    public volatile boolean securing;

    public AutoSecureController(PreferenceApi prefs) {
        this.prefs = prefs;
    }

    /** Takes the configured defaults from the global configuration. */
    public void applyGlobalConfig(GlobalConfig config) {
        protectByDefault = config.isProtectSecureWifis();
        update();
    }

    /** Installed apps changed: re-evaluates what is secured. */
    public void refreshApps() {
        update();
    }

    public boolean isManualMode() {
        return prefs.hasPref(PrefKey.AUTO_SECURE_WIFIS) && !prefs.getBoolean(PrefKey.AUTO_SECURE_WIFIS);
    }

    public void setAutomatic(boolean automatic) {
        prefs.putBoolean(PrefKey.AUTO_SECURE_WIFIS, automatic);
        update();
    }

    public boolean isProtectionEnabled() {
        return prefs.hasPref(PrefKey.PROTECT_SECURE_WIFIS) ? prefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS) : protectByDefault;
    }

    public void setProtectionEnabled(boolean enabled) {
        prefs.putBoolean(PrefKey.PROTECT_SECURE_WIFIS, enabled);
        update();
    }

    /** Whether requests to this host are secured: in automatic mode every host is while protection is on. */
    public boolean isSecuredHost(String host) {
        return !isManualMode() && isProtectionEnabled();
    }

    public void setStateGetter(ValueGetter stateGetter) {
        this.stateGetter = stateGetter;
        update();
    }

    /** Re-evaluates whether traffic is being secured, from the settings and the service state. */
    public void update() {
        Object state = stateGetter == null ? null : stateGetter.func(null);
        boolean now = isProtectionEnabled() && (state == NetworkTrafficRedirectingState.STARTED
                || state == NetworkTrafficRedirectingState.STARTING);
        if (now != securing) {
            LOG.info("AutoSecure: securing={} manual={} state={}", now, isManualMode(), state);
            securing = now;
        }
    }
}

package app.problemreport;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OptimizeConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ValueGetter;
import app.headers.ConnectionCallback;

/**
 * Automatic securing of Wi-Fi traffic. In automatic mode (the default) the traffic of every app is
 * secured (sent through the secure proxy) while protection is enabled; in manual mode the user turns
 * protection on and off. The configuration gives the defaults; the user's choice is kept in the
 * preferences.
 * <p>
 * It is also the engine's effective optimization level (CacheEngineModule.provideEffectiveOptimizationLevelAPI
 * hands it out as {@link ConnectionManager}): the user's optimization level (OPTIMIZATION_LEVEL, OR-ed
 * {@link OptimizeConfig} bits; its default is the configuration's level) while optimization is not paused.
 */
public class AutoSecureController implements ConnectionManager {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AutoSecureController.class.getSimpleName());

    public final PreferenceApi prefs;

    /** Configured default for protection, used until the user chooses. */
    public volatile boolean protectByDefault = true;

    /** Gives the current traffic-redirecting state of the service. */
    public volatile ValueGetter stateGetter;

    /** Whether traffic is being secured now (protection on and the service redirecting traffic). */
    public volatile boolean securing;

    /** Optimization is paused (setPaused): the effective level is 0 until it is resumed or reset. */
    public volatile boolean paused;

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

    /**
     * The pause decision for an unsecured Wi-Fi network the user is warned about
     * (AbstractSecureWifiService.shouldPauseForSsid): with protection off there is nothing for the
     * service to secure on it, so it pauses; otherwise the decision made so far stands.
     */
    public boolean shouldPauseForSsid(boolean shouldPause, String ssid) {
        if (!shouldPause && !isProtectionEnabled()) {
            LOG.info("AutoSecure: protection off, pausing on unsecured Wi-Fi {}", ssid);
            return true;
        }
        return shouldPause;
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

    /** The optimization level chosen (OPTIMIZATION_LEVEL), or the default level when it is unset or not a number. */
    public int getLevel() {
        try {
            return Integer.parseInt(prefs.getString(PrefKey.OPTIMIZATION_LEVEL));
        } catch (NumberFormatException e) {
            return OptimizeConfig.OPTIMIZATION_LEVEL_DEFAULT_VALUE;
        }
    }

    /** The effective optimization level: 0 while paused, else the chosen level. */
    @Override
    public int getState() {
        return paused ? OptimizeConfig.OPTIMIZATION_LEVEL_DISABLED_VALUE : getLevel();
    }

    private boolean hasBit(int bit) {
        return (getState() & bit) != 0;
    }

    /** Resumes optimization and re-evaluates the securing state. */
    @Override
    public void reset() {
        paused = false;
        update();
    }

    /** Video throttling is in effect (ThrottleController may throttle). */
    @Override
    public boolean isReady() {
        return hasBit(OptimizeConfig.OPTIMIZATION_BIT_VIDEO_THROTTLING);
    }

    /** Maximum compression is in effect (the forwarding config's maxCompression). */
    @Override
    public boolean isStopped() {
        return hasBit(OptimizeConfig.OPTIMIZATION_BIT_COMPRESSION_MAX);
    }

    /** Caching is in effect. */
    @Override
    public boolean isActive() {
        return hasBit(OptimizeConfig.OPTIMIZATION_BIT_CACHING);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        if (this.paused != paused) {
            LOG.info("Optimization paused={}", paused);
        }
        this.paused = paused;
    }

    /** Compression is in effect (the forwarding config's closeWifi). */
    @Override
    public boolean isBusy() {
        return hasBit(OptimizeConfig.OPTIMIZATION_BIT_COMPRESSION);
    }

    /** Throttling on this connection type: Wi-Fi only when the configuration allows it, mobile networks always. */
    @Override
    public boolean supportsConnection(ConnectionType type) {
        if (type == ConnectionType.WIFI) {
            return MoboConfigInstance.get().getGlobal().getOptimizeConfig().isAllowWifiThrottling();
        }
        return ConnectionInfo.isCellularType(type);
    }

    /** The request is compressed (plain or maximum compression in effect). */
    @Override
    public boolean connectWith(Integer id, String name, ConnectionCallback callback) {
        return isBusy() || isStopped();
    }

    /** The request may be cached (caching in effect). */
    @Override
    public boolean disconnectFrom(Integer id, String name, ConnectionCallback callback) {
        return isActive();
    }

    /**
     * Optimization is in effect on this connection: a non-zero level, roaming when optimization is for
     * roaming only, and on Wi-Fi only when the configuration allows Wi-Fi caching or compression.
     */
    @Override
    public boolean handleMessage(ConnectionInfo message) {
        if (getState() == OptimizeConfig.OPTIMIZATION_LEVEL_DISABLED_VALUE || message == null) {
            return false;
        }
        ConnectionType type = message.getConnectionType();
        if (prefs.isPrefEnabled(PrefKey.OPTIMIZATION_ROAMING_ONLY) && type != ConnectionType.ROAMING) {
            return false;
        }
        if (type == ConnectionType.WIFI) {
            OptimizeConfig config = MoboConfigInstance.get().getGlobal().getOptimizeConfig();
            return config.isAllowWifiCaching() || config.isAllowWifiCompression();
        }
        return ConnectionInfo.isCellularType(type);
    }

    /** Wi-Fi traffic is secured automatically (the forwarding config's wifiOnlyBaseDefault). */
    @Override
    public boolean getWifiSsid() {
        return !isManualMode() && isProtectionEnabled();
    }

    /** The management console client is not disabled (MMC_CLIENT_DISABLED). */
    @Override
    public boolean isMmcEnabled() {
        return !prefs.isPrefEnabled(PrefKey.MMC_CLIENT_DISABLED);
    }

    /** The agent has its management console id (MMC_AGENT_GUID). */
    @Override
    public boolean isRegistered() {
        String guid = prefs.getString(PrefKey.MMC_AGENT_GUID);
        return guid != null && !guid.isEmpty();
    }
}

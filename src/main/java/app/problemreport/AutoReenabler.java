package app.problemreport;

import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import javax.inject.Inject;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Turns the service on again after the user turned it off for a while: the alarm
 * "com.velledex.cacheengine.AUTOREENABLE" (ServiceManager) fires after the configured delay
 * (GlobalConfig.autoReenableDelayMillis; 0 or less: the service stays off).
 */
public class AutoReenabler {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(AutoReenabler.class.getSimpleName());

    private final PreferenceApi prefs;
    private final CacheService2 service;

    @Inject
    public AutoReenabler(PreferenceApi prefs, CacheService2 service) {
        this.prefs = prefs;
        this.service = service;
    }

    /** The alarm fired: enables the service again if it is off and re-enabling is configured. */
    public void refresh() {
        if (prefs.isPrefEnabled(PrefKey.ENABLED)) {
            LOG.debug("auto re-enable: already enabled");
            return;
        }
        if (MoboConfigInstance.get().getGlobal().getAutoReenableDelayMillis() <= 0) {
            LOG.info("auto re-enable: not configured");
            return;
        }
        LOG.warn("auto re-enable: enabling the service again");
        ServiceManager.enableAndNotify(prefs, null, service);
    }
}

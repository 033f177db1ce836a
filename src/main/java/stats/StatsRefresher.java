package stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.stats3.Scheduler;

/**
 * The main screen's refresh of the console state when it comes to the front (at most every 10 s,
 * VpnMainMoboActivity.onResumeAux, next to its minimum-version check time).
 * <p>
 * The exchange itself belongs to the management console's thread (ManagementConsoleManager, on
 * the console scheduler): this only decides whether a refresh can happen now - a connection, a
 * console to talk to, the client not disabled by it - and records that one is wanted
 * (FORCE_GET_MMC_MESSAGES); nothing is sent from here.
 */
public final class StatsRefresher {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(StatsRefresher.class.getSimpleName());

    private StatsRefresher() {
    }

    public static void refresh(PreferenceApi prefs, ControlMessageFactory console, ConnectionType connectionType,
                               Scheduler scheduler) {
        if (connectionType == null || connectionType == ConnectionType.NONE) {
            LOG.debug("refresh: no connection, skipped");
            return;
        }
        String address = prefs.getString(PrefKey.MMC_ADDRESS);
        if (console == null || address == null || address.isEmpty()
                || prefs.getBoolean(PrefKey.MMC_CLIENT_DISABLED)) {
            LOG.debug("refresh: no console to ask, skipped");
            return;
        }
        prefs.putBoolean(PrefKey.FORCE_GET_MMC_MESSAGES, true);
        LOG.debug("refresh: requested over {}, console interval {} ms", connectionType,
                scheduler == null ? -1 : scheduler.getInterval());
    }
}

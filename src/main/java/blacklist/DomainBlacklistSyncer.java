package blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import javax.inject.Inject;

import app.core.PreferenceApi;
import app.identity.BlacklistStore;
import domains.DomainBlacklistUpdater;

/**
 * Applies the blacklist configuration to the blacklist store: with the blacklist turned off in the
 * configuration the store is emptied; otherwise the blocked items recorded longer ago than the
 * configured time to live are dropped.
 */
public class DomainBlacklistSyncer implements DomainBlacklistUpdater {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(DomainBlacklistSyncer.class.getSimpleName());

    private final BlacklistStore store;
    private final PreferenceApi prefs;

    @Inject
    public DomainBlacklistSyncer(BlacklistStore store, PreferenceApi prefs) {
        this.store = store;
        this.prefs = prefs;
    }

    @Override
    public boolean update() {
        BlacklistConfig config = MoboConfigInstance.get().getGlobal().getBlacklistConfig();
        if (config == null || !config.isEnabled()) {
            if (!store.isEmpty()) {
                LOG.info("blacklist off: clearing the store");
                store.clearAll();
            }
            return false;
        }
        long ttl = config.getTemporaryTTL();
        if (ttl > 0) {
            try {
                // the store's cut-off of kept blocked items (its prune moves the import's read position)
                store.setLastUpdate(System.currentTimeMillis() - ttl);
            } catch (RuntimeException e) {
                LOG.warn("blacklist prune failed", e);
            }
        }
        return true;
    }
}

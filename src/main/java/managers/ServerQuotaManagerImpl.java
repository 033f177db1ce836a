package managers;

import java.sql.SQLException;

import app.cache3.ServerQuotaManager;
import app.core.PrefKey;
import app.core.PreferenceApi;
import dataaccess.ServerQuotaStore;

/**
 * The server quota counted in memory over its database row: read from the store at the first
 * use, counted down per response without touching the database, written back by flush (the data
 * usage aggregator flushes it with the usage) and at once when the quota is set.
 */
public class ServerQuotaManagerImpl implements ServerQuotaManager {
    private final ServerQuotaStore store;
    private final PreferenceApi prefs;
    private long remaining;
    private boolean loaded;
    private boolean dirty;

    public ServerQuotaManagerImpl(ServerQuotaStore store, PreferenceApi prefs) {
        this.store = store;
        this.prefs = prefs;
    }

    private void load() {
        if (!loaded) {
            remaining = Math.max(0L, store.getRemainingQuota());
            loaded = true;
        }
    }

    @Override
    public synchronized long getRemaining() {
        load();
        return remaining;
    }

    @Override
    public synchronized long addRemaining(long delta) {
        load();
        long updated = Math.max(0L, remaining + delta);
        if (updated != remaining) {
            remaining = updated;
            dirty = true;
        }
        return remaining;
    }

    @Override
    public synchronized void setRemaining(long value) throws SQLException {
        long max = prefs.readLong(PrefKey.DCP_MAX_SERVER_QUOTA);
        // a configured maximum caps the quota the server grants
        remaining = Math.max(0L, max > 0 ? Math.min(value, max) : value);
        loaded = true;
        store.setServerQuota(remaining);
        dirty = false;
    }

    @Override
    public synchronized void flush() throws SQLException {
        if (dirty) {
            store.setServerQuota(remaining);
            dirty = false;
        }
    }
}

package app.identity;

import com.velledex.common.config.BlacklistConfig;

import java.sql.SQLException;
import java.util.Set;

/**
 * Blacklist entry storage.
 */
public interface BlacklistStore {

    /**
     * Looks up whether the given host has an entry.
     */
    boolean isBlacklisted(String host);

    void add(String key, String id) throws SQLException;

    void remove(String host);

    boolean isEmpty();

    void update(String key, String host);

    void delete(String host);

    long count();

    boolean matchesAny(String host, Set<String> blacklistSet);

    void removeByKey(String source) throws SQLException;

    void removeByHost(String source) throws SQLException;

    String getSource();

    String getVersion();

    void setLastUpdate(long currentTimeMillis);

    void setMaxSize(int defaultBlacklistSize);

    BlacklistConfig.BlacklistCategories getCategory(String host);

    /**
     * Removes entries older than the given timestamp threshold.
     */
    void prune(long tsThreshold) throws SQLException;

    void clearAll();
}

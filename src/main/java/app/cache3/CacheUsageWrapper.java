package app.cache3;

import app.filecache.FileCacheEntry;
import database.CursorCallback;
import datasource.DataUsageCounter;

import java.sql.SQLException;
import java.util.List;

/**
 * A wrapper that opens the data source before each call and closes it afterwards.
 */
public class CacheUsageWrapper {

    /**
     * CacheUsageWrapper: every operation checks that dataSource is set, opens it, does one call
     * and closes it in finally, so nothing stays open between calls.
     */
    public DataUsageCounter dataSource;

    /**
     * Adds the entry.
     *
     * @param acctUid the account uid
     * @param entry  the entry
     * @throws SQLException the sQL exception
     */
    public void putEntry(int acctUid, FileCacheEntry entry) throws SQLException {
        // Fails fast before open(), so an unconfigured wrapper never reaches the finally close.
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.putEntry(acctUid, entry);
        } finally {
            // Runs even when the call throws, keeping each open paired with a close.
            close();
        }
    }

    /**
     * Removes the file records of the account.
     *
     * @param acctUid the account uid
     */
    public void remove(int acctUid) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.remove(acctUid);
        } finally {
            close();
        }
    }

    /**
     * Records that no account is being analysed.
     *
     * @throws SQLException the sQL exception
     */
    public void clearCurrentAccountAnalyze() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.setCurrentAccountAnalyze(null);
        } finally {
            close();
        }
    }

    /**
     * Close.
     */
    public void close() {
        // Called from every finally block, so it has the same null check as open().
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");
        dataSource.close();
    }

    /**
     * Gets the account being analysed.
     *
     * @return the account's uid, null for none
     */
    public Integer getCurrentAccountAnalyze() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            // The value is computed before finally closes the source.
            return dataSource.getCurrentAccountAnalyze();
        } finally {
            close();
        }
    }

    /**
     * Counts the account's file records.
     *
     * @param acctUid the account uid
     * @return the number of records
     */
    public int countFileRecords(int acctUid) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.countFileRecords(acctUid);
        } finally {
            close();
        }
    }

    /**
     * Gets the time of the last consistency check.
     *
     * @return the time of the last consistency check
     */
    public long getLastConsistencyCheckTime() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getLastConsistencyCheckTime();
        } finally {
            close();
        }
    }

    /**
     * Gets the entry.
     *
     * @param acctUid the account uid
     * @param lookupKey the cache key
     * @return the entry
     */
    public FileCacheEntry getEntry(int acctUid, String lookupKey) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getEntry(acctUid, lookupKey);
        } finally {
            close();
        }
    }

    /**
     * Reads the account's file records, each to the callback.
     *
     * @param acctUid the account uid
     * @param callback told of each row
     * @param limit the most rows to read
     * @throws SQLException the sQL exception
     */
    public void listFileRecords(int acctUid, CursorCallback callback,
                            int limit) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.listFileRecords(acctUid, callback, limit);
        } finally {
            close();
        }
    }

    /**
     * Gets the account's file timestamp.
     *
     * @param acctUid the account uid
     * @return the account's file timestamp
     */
    public long getAccountFileTimestamp(int acctUid) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getAccountFileTimestamp(acctUid);
        } finally {
            close();
        }
    }

    /**
     * Open.
     */
    public void open() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");
        dataSource.open();
    }

    /**
     * Deletes the account's file records of the keys; does nothing for an empty list.
     *
     * @param acctUid the account uid
     * @param keys the cache keys
     */
    public void deleteFileRecords(int acctUid, List<FileCacheEntry> keys) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        // An empty list returns before the source is opened; a null list throws
        // NullPointerException.
        if (keys.isEmpty())
            return;

        try {
            open();
            dataSource.deleteFileRecords(acctUid, keys);
        } finally {
            close();
        }
    }

    /**
     * Sets the data source.
     *
     * @param d the new data source
     */
    public void setDataSource(DataUsageCounter d) {
        // No null check here; a null source makes every later call throw IllegalStateException.
        dataSource = d;
    }

    /**
     * Records the account as the one being analysed.
     *
     * @param acctUid the account uid
     * @throws SQLException the sQL exception
     */
    public void setCurrentAccountAnalyze(int acctUid) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.setCurrentAccountAnalyze(acctUid);
        } finally {
            close();
        }
    }

    /**
     * Stores the time of the last consistency check.
     *
     * @param time the time of the check
     * @throws SQLException the sQL exception
     */
    public void updateLastConsistencyCheckTime(long time) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.updateLastConsistencyCheckTime(time);
        } finally {
            close();
        }
    }
}

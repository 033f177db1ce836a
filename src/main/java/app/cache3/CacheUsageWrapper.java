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
     * @param DOMAIN the domain
     * @param entry  the entry
     * @throws SQLException the sQL exception
     */
    public void putEntry(int DOMAIN, FileCacheEntry entry) throws SQLException {
        // Fails fast before open(), so an unconfigured wrapper never reaches the finally close.
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.putEntry(DOMAIN, entry);
        } finally {
            // Runs even when the call throws, keeping each open paired with a close.
            close();
        }
    }

    /**
     * Removes the entries of the domain.
     *
     * @param DOMAIN the domain
     */
    public void remove(int DOMAIN) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.remove(DOMAIN);
        } finally {
            close();
        }
    }

    /**
     * Evicts without a domain.
     *
     * @throws SQLException the sQL exception
     */
    public void clear() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            // A null domain evicts across all domains, unlike evict(int).
            dataSource.evict(null);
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
     * Gets the entry count.
     *
     * @return the entry count
     */
    public Integer getEntryCount() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            // The value is computed before finally closes the source.
            return dataSource.getEntryCount();
        } finally {
            close();
        }
    }

    /**
     * Gets the entry flag.
     *
     * @param DOMAIN the DOMAIN
     * @return the entry flag
     */
    public int getEntryFlag(int DOMAIN) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getEntryFlag(DOMAIN);
        } finally {
            close();
        }
    }

    /**
     * Gets the total bytes.
     *
     * @return the total bytes
     */
    public long getTotalBytes() throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getTotalBytes();
        } finally {
            close();
        }
    }

    /**
     * Gets the entry.
     *
     * @param DOMAIN the DOMAIN
     * @param filepath the filepath
     * @return the entry
     */
    public FileCacheEntry getEntry(int DOMAIN, String filepath) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getEntry(DOMAIN, filepath);
        } finally {
            close();
        }
    }

    /**
     * Update entry.
     *
     * @param DOMAIN the DOMAIN
     * @param melvinorCursor the cursor
     * @param foreignKey the foreign key
     * @throws SQLException the sQL exception
     */
    public void updateEntry(int DOMAIN, CursorCallback melvinorCursor,
                            int foreignKey) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.updateEntry(DOMAIN, melvinorCursor, foreignKey);
        } finally {
            close();
        }
    }

    /**
     * Gets the entry age.
     *
     * @param DOMAIN the DOMAIN
     * @return the entry age
     */
    public long getEntryAge(int DOMAIN) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            return dataSource.getEntryAge(DOMAIN);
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
     * Adds a list of entries; does nothing for an empty list.
     *
     * @param DOMAIN the DOMAIN
     * @param files the files
     */
    public void addEntries(int DOMAIN, List<FileCacheEntry> files) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        // An empty list returns before the source is opened; a null list throws
        // NullPointerException.
        if (files.isEmpty())
            return;

        try {
            open();
            dataSource.addEntries(DOMAIN, files);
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
     * Evicts the entries of the domain.
     *
     * @param DOMAIN the DOMAIN
     * @throws SQLException the sQL exception
     */
    public void evict(int DOMAIN) throws SQLException {
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.evict(DOMAIN);
        } finally {
            close();
        }
    }

    /**
     * Trims the data source to the given value.
     *
     * @param DOMAIN the value to trim to
     * @throws SQLException the sQL exception
     */
    public void trimTo(long DOMAIN) throws SQLException {
        // The argument is passed straight to trimTo despite its name.
        if (dataSource == null)
            throw new IllegalStateException("CacheUsageDataSource not configured");

        try {
            open();
            dataSource.trimTo(DOMAIN);
        } finally {
            close();
        }
    }
}

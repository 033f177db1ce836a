/*
 * Stores per-account file records in account_sorted_file_list (lookup key, size, timestamp) and
 * name/value pairs in a settings table, all through the inherited database handle. Writes update
 * first and check how many rows matched. For file records and saveSetting, a count of 0 leads to
 * an insert. saveFileRecord picks a timestamp-only update or a full upsert depending on whether
 * the entry carries a size. Setting values are stored as strings and parsed back to Integer or
 * Long on read.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.utilities.logging.MoboLogger;
import datasource.DataUsageCounter;
import database.ContentValues2;
import database.CursorCallback;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import app.filecache.FileCacheEntry;
import filecache.FileCacheSql;
import app.netstats.FileCacheEntryReader;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

public class AccountSortedFileDataSource extends AbstractDataSource implements DataUsageCounter {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AccountSortedFileDataSource.class.getName());

    public AccountSortedFileDataSource(final DataSourceContext dataSourceContext) {
        super(dataSourceContext);
    }

    /**
     * Only updates an existing row. When no settings row named last_consistency_check_time exists,
     * nothing is inserted and an error is logged, so the row has to be created beforehand. The
     * long is stored as its decimal string, the form getLastConsistencyCheckTime parses.
     */
    @Override
    public void updateLastConsistencyCheckTime(final long time) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putString("value", String.valueOf(time));
        if (this.database.update("settings", values, "setting = ?", new String[] { "last_consistency_check_time" }) == 0) {
            AccountSortedFileDataSource.LOG.error("Missing setting last_consistency_check_time");
        }
        else if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
            AccountSortedFileDataSource.LOG.debug("Updated last_consistency_check_time with " + time);
        }
    }

    /**
     * Parses the stored text with Integer.valueOf, so "17" yields 17 and non-numeric text throws
     * NumberFormatException.
     */
    @Override
    public Integer getCurrentAccountAnalyze() {
        return (Integer) database.queryOne(FileCacheSql.settingValueSql(), new String[]{"current_account_analyze"}, new RowMapper() {
            @Override
            public Integer mapRow(RowCursor cursor) {
                return Integer.valueOf(cursor.getString("value"));
            }
        }, false);
    }

    /**
     * The deleted count is only logged, so an account with no records is not an error.
     */
    @Override
    public void deleteAccountFileRecords(final int acctUid) {
        final int deleted = this.database.delete("account_sorted_file_list", "acct_uid=?", new String[] { String.valueOf(acctUid) });
        if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
            AccountSortedFileDataSource.LOG.debug("Rows deleted: " + deleted);
        }
    }

    /**
     * Deletes by exact setting name; setCurrentAccountAnalyze uses it to clear the value when
     * given null.
     */
    public final void deleteSetting(String name) {
        final int rowsDeleted = this.database.delete("settings", "setting = ?", new String[] { name});
        if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
            AccountSortedFileDataSource.LOG.debug("Deleted " + rowsDeleted + " rows");
        }
    }

    /**
     * Inserts without checking for an existing row of that name, and ignores the insert result;
     * saveSetting calls it only after an update matched nothing.
     */
    public final void insertSetting(String name, String value) {
        final ContentValues2 contentValues = new ContentValues2();
        contentValues.putString("setting", name);
        contentValues.putString("value", value);
        this.database.insert("settings", contentValues);
    }

    /**
     * Parses the stored text with Long.valueOf and unboxes it to a primitive long.
     */
    @Override
    public long getLastConsistencyCheckTime() {
        return (Long) database.queryOne(FileCacheSql.settingValueSql(), new String[]{"last_consistency_check_time"}, new RowMapper() {
            @Override
            public Long mapRow(RowCursor cursor) {
                return Long.valueOf(cursor.getString("value"));
            }
        }, false);
    }

    /**
     * Update-then-insert: an existing name is overwritten, and only an update count of 0 adds a
     * new row.
     */
    public final void saveSetting(String name, String value) throws SQLException {
        int updatedRecords = updateSettingValue(name, value);
        if (updatedRecords == 0) {
            insertSetting(name, value);
        }
    }

    // Only the timestamp is known here; a zero-size record is created when none exists
    public final void updateFileRecord(final int acctUid, final FileCacheEntry fsc) throws SQLException {
        // Sets only file_timestamp on the (acct_uid, lookup_key) row. When that matches nothing,
        // the fallback goes through upsertFileRecord rather than a plain insert.
        int updatedRecords = 0;
        try {
            final ContentValues2 values = new ContentValues2();
            values.putLong("file_timestamp", fsc.getTimestamp());
            updatedRecords = this.database.update("account_sorted_file_list", values, "acct_uid = ? and lookup_key = ?", new String[] { String.valueOf(acctUid), fsc.getLookupKey() });
            if (updatedRecords == 0) {
                upsertFileRecord(acctUid, new FileCacheEntry(fsc.getLookupKey(), 0L, fsc.getTimestamp()));
            }
        } catch (final Throwable ex) {
            AccountSortedFileDataSource.LOG.error("Database error", ex);
            throw new SQLException(ex);
        }
        // updatedRecords still holds the first update's count, so this warning appears whenever
        // that update matched nothing, even after the fallback wrote the row.
        if (updatedRecords == 0) {
            AccountSortedFileDataSource.LOG.warn("No record exists to update: " + fsc);
        }
        else if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
            AccountSortedFileDataSource.LOG.debug("Record updated: " + fsc);
        }
    }

    /**
     * Writes size and timestamp for one (acct_uid, lookup_key) pair, inserting only when the
     * update changed 0 rows. For example, the first save of key k for an account inserts a row,
     * and saving k again updates that row instead of adding another.
     */
    public final void upsertFileRecord(final int acctUid, final FileCacheEntry fsc) throws SQLException {
        int updatedRecords = 0;
        try {
            final ContentValues2 values = new ContentValues2();
            values.putLong("file_size", fsc.getFileSize());
            values.putLong("file_timestamp", fsc.getTimestamp());
            updatedRecords = this.database.update("account_sorted_file_list", values, "acct_uid = ? and lookup_key = ?", new String[] { String.valueOf(acctUid), fsc.getLookupKey() });
        } catch (final Throwable ex) {
            AccountSortedFileDataSource.LOG.error("Database error", ex);
            throw new SQLException(ex);
        }
        if (updatedRecords == 0) {
            try {
                final ContentValues2 values = new ContentValues2();
                values.putInt("acct_uid", acctUid);
                values.putString("lookup_key", fsc.getLookupKey());
                values.putLong("file_size", fsc.getFileSize());
                values.putLong("file_timestamp", fsc.getTimestamp());
                final long ret = this.database.insert("account_sorted_file_list", values);
                // -1 is taken as insert failure. The SQLException thrown here is caught just below
                // and wrapped once more.
                if (ret == -1L) {
                    throw new SQLException("Unable to insert into account_sorted_file_list acctUid=" + acctUid + " record=" + fsc);
                }
                if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
                    AccountSortedFileDataSource.LOG.debug("Inserted: " + fsc);
                }
            } catch (final Throwable ex) {
                AccountSortedFileDataSource.LOG.error("Database error", ex);
                throw new SQLException(ex);
            }
        }
        else if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
            AccountSortedFileDataSource.LOG.debug("Updated: " + fsc);
        }
    }
    
    /**
     * Returns how many settings rows had that name; 0 tells saveSetting the setting is absent.
     */
    public final int updateSettingValue(String name, String value) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putString("value", value);
        return this.database.update("settings", values, "setting = ?", new String[] { name });
    }

    /**
     * Returns the largest file timestamp for the account from the shared max-timestamp query, or 0
     * when the mapped value is null.
     */
    @Override
    public long getAccountFileTimestamp(final int acctUid) {
        final Long maxTimestamp = (Long) database.queryOne(FileCacheSql.maxTimestampSql(), new String[] { String.valueOf(acctUid) }, new RowMapper() {
            @Override
            public Long mapRow(RowCursor cursor) {
                return cursor.getLong(FileCacheSql.maxTimestampColumn());
            }
        }, false);
        return maxTimestamp != null ? maxTimestamp : 0L;
    }

    /**
     * Selects lookup_key, file_size and file_timestamp for one account and key, and builds the
     * FileCacheEntry with FileCacheEntryReader.
     */
    @Override
    public FileCacheEntry getFileRecord(final int acctUid, final String lookupKey) {
        String sql = QueryBuilder.build("account_sorted_file_list", new String[] { "lookup_key", "file_size", "file_timestamp" }, "acct_uid = ? and lookup_key = ?", AccountQueryParams.GROUP_BY, AccountQueryParams.HAVING,
                AccountQueryParams.ORDER_BY, AccountQueryParams.LIMIT);
        return (FileCacheEntry) database.queryOne(sql, new String[] { String.valueOf(acctUid), lookupKey }, new RowMapper() {
            @Override
            public FileCacheEntry mapRow(RowCursor cursor) {
                return new FileCacheEntryReader(cursor).read();
            }
        }, false);
    }

    /**
     * null deletes the row. Any other id is saved as its decimal string, e.g. 5 becomes "5".
     */
    @Override
    public void setCurrentAccountAnalyze(Integer acctUid) throws SQLException {
        if (acctUid == null) {
            deleteSetting("current_account_analyze");
        } else {
            saveSetting("current_account_analyze", String.valueOf(acctUid));
        }
    }

    /**
     * Passes one account's rows to callback, oldest file_timestamp first. A limit of 0 becomes a
     * null limit, meaning all rows. A limit of 10 yields the 10 oldest. A negative limit throws
     * before any query.
     */
    @Override
    public void listFileRecords(final int acctUid, final CursorCallback callback, final int limit) throws SQLException {
        if (limit < 0) {
            throw new IllegalArgumentException("Invalid limit, must be >0 or 0 (no limit)");
        }
        this.database.query("account_sorted_file_list", new String[] { "id", "acct_uid", "lookup_key", "file_size", "file_timestamp"}, "acct_uid = ?", new String[] { String.valueOf(acctUid)}, null, null, "file_timestamp asc", (limit == 0) ? null : Integer.toString(limit), callback, false);
    }

    /**
     * A null size sends the entry down the timestamp-only path. Any size, including 0, takes the
     * full upsert.
     */
    @Override
    public void saveFileRecord(final int acctUid, final FileCacheEntry fsc) throws SQLException {
        if (fsc.getFileSize() == null) {
            this.updateFileRecord(acctUid, fsc);
        }
        else {
            this.upsertFileRecord(acctUid, fsc);
        }
    }

    @Override
    public int countFileRecords(final int acctUid) {
        final String sql = QueryBuilder.build("account_sorted_file_list", FileCacheSql.countColumns(), "acct_uid = ?", AccountQueryParams.GROUP_BY, AccountQueryParams.HAVING, AccountQueryParams.ORDER_BY, AccountQueryParams.LIMIT);
        return (Integer) database.queryOne(sql, new String[]{String.valueOf(acctUid)}, new RowMapper() {
            @Override
            public Integer mapRow(RowCursor cursor) {
                return cursor.getInt(FileCacheSql.countAlias());
            }
        }, false);
    }

    /**
     * The where clause comes from FileCacheSql.buildDeleteWhereClause, and only the account id is
     * bound. A deleted count different from keys.size(), e.g. 2 of 3, is logged as a warning and
     * nothing is thrown.
     */
    @Override
    public void deleteFileRecords(final int acctUid, final List keys) {
        final String where = FileCacheSql.buildDeleteWhereClause(keys);
        final int ret = this.database.delete("account_sorted_file_list", where, new String[] { String.valueOf(acctUid) });
        if (ret == keys.size()) {
            if (AccountSortedFileDataSource.LOG.isDebugEnabled()) {
                AccountSortedFileDataSource.LOG.debug("Deleted: " + ret + " rows");
            }
        }
        else {
            AccountSortedFileDataSource.LOG.warn("Deleted: " + ret + " out of " + keys.size() + " " + where + " " + acctUid);
        }
    }
}

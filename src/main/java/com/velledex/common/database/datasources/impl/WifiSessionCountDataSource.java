/*
 * Stores per-SSID wifi session counters in wifi_session_count and tracks posting with
 * posted_to_mmc and attempt_post_to_mmc_date, where 0 means not yet. insertSessionCount creates
 * rows with both at 0. selectAllToPostToMmc picks them up once their date reaches a cutoff that
 * depends on PreferenceApi.isReady, and the batch methods stamp them inside a transaction. Counter
 * updates find rows by SSID and date, while post-tracking updates and the built delete statement
 * use _id. Reads select the constructor-built column list and map rows to RequestCounters through
 * SessionCountRowMapper.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.apache.commons.MutableInt;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;
import datasources.DatabaseTask;
import datasources.DomainCache;
import datasources.MmcPostable;
import database.ContentValues2;
import database.DataSourceContext;
import database.RowCursor;
import database.RowMapper;
import lombok.SneakyThrows;
import app.netstats.RequestCounters;
import app.database.tables.WifiSessionCountTable;
import timeutils.StatsTimeUtils;
import app.core.DateUtils;
import app.core.PreferenceApi;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class WifiSessionCountDataSource extends AbstractDataSource implements DomainCache, MmcPostable {
    
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(WifiSessionCountDataSource.class.getName());
    public final String[] columns;
    public final PreferenceApi preferences;
    
    /**
     * preferences is read only in selectAllToPostToMmc. The column list is built once from
     * WifiSessionCountTable, in its definition order.
     */
    public WifiSessionCountDataSource(DataSourceContext dataSourceContext, PreferenceApi preferences) {
        super(dataSourceContext);
        this.preferences = preferences;
        List<String> names = new LinkedList();
        for (ColumnDefinition def : WifiSessionCountTable.buildColumns()) {
            names.add(def.getName());
        }
        columns = names.toArray(new String[0]);
    }

    /**
     * Both bounds are inclusive: startDate 100 and endDate 200 return that SSID's rows dated 100
     * through 200, ends included.
     */
    @Override
    public List getSessionCountsBySsidAndDateRange(String ssid, long startDate, long endDate) {
        String sql =  "SELECT "+(StringUtils.join(this.columns, ", "))+" FROM wifi_session_count";
        sql += " WHERE ssid=? AND date>=? AND date<=?";
        return database.queryList(sql, new String[] { ssid, String.valueOf(startDate), String.valueOf(endDate) }, new SessionCountRowMapper(), false);
    }

    /**
     * The row is found by the counters' sequence, which SessionCountRowMapper fills from _id.
     */
    public final int updateAttemptPostToMmcDate(final RequestCounters requestCounters, final long timestamp) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putLong("attempt_post_to_mmc_date", timestamp);
        return this.database.update("wifi_session_count", values, "_id=?", new String[] { String.valueOf(requestCounters.getSequence()) });
    }

    /**
     * Any non-zero value written here keeps the row out of selectAllToPostToMmc.
     */
    public final int updatePostedToMmc(final RequestCounters requestCounters, final long timestamp) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putLong("posted_to_mmc", timestamp);
        return this.database.update("wifi_session_count", values, "_id=?", new String[] { String.valueOf(requestCounters.getSequence()) });
    }

    /**
     * An empty list returns 0 without a transaction. Otherwise the row counts from each
     * updatePostedToMmc call are summed, so a record whose _id is gone adds 0.
     */
    @Override
    public int updatePostToMmcDates(final List requestCounters, final long timestamp) {
        if (requestCounters.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();
        this.runTransaction(new DatabaseTask() {
            @Override
            @SneakyThrows
            public void execute() {
                for (RequestCounters v : (List<RequestCounters>) requestCounters) {
                    try {
                        count.add(updatePostedToMmcHelper(WifiSessionCountDataSource.this, v, timestamp));
                        continue;
                    } catch (RuntimeException ex) {
                        throw new SQLException(ex);
                    }
                }
            }
        });
        return count.intValue();
    }

    @Override
    public int updateAttemptPostToMmcDates(final List requestCounters, final long timestamp) {
        if (requestCounters.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();
        this.runTransaction(new DatabaseTask() {
            @Override
            @SneakyThrows
            public void execute() {
                for (RequestCounters v : (List<RequestCounters>) requestCounters) {
                    try {
                        count.add(updateAttemptPostToMmcDateHelper(WifiSessionCountDataSource.this, v, timestamp));
                        continue;
                    } catch (RuntimeException ex) {
                        throw new SQLException(ex);
                    }
                }
            }
        });
        return count.intValue();
    }

    @Override
    public List getAllSessionCounts() {
        String sql =  "SELECT "+(StringUtils.join(this.columns, ", "))+" FROM wifi_session_count";
        List<RequestCounters> sessionCounts = database.queryList(sql, null, new SessionCountRowMapper(), false);
        return sessionCounts;
    }
    
    /**
     * The current time is shifted by offset through StatsTimeUtils.applyOffset and then truncated
     * with DateUtils.startOfDay. A row qualifies when both post flags are 0 and its date is at or
     * before that cutoff, so a row dated exactly at the cutoff is returned.
     */
    @Override
    public List selectAllToPostToMmc() {
        // Day offset: today when ready, otherwise yesterday
        final int offset = this.preferences.isReady() ? 0 : -1;
        String sql = "SELECT "+(StringUtils.join(this.columns, ", "))+" FROM wifi_session_count";
        final long today = StatsTimeUtils.applyOffset(System.currentTimeMillis(), offset);
        final long startDay = DateUtils.startOfDay(today);
        sql += " WHERE posted_to_mmc=0  AND attempt_post_to_mmc_date=0 AND date<= ?";
        LOG.debug("selectAllToPostToMmc: sql='"+sql+"', date="+startDay);
        List<RequestCounters> allUnpostedSessions = database.queryList(sql, new String[] { String.valueOf(startDay) }, new SessionCountRowMapper(), false);
        return allUnpostedSessions;
    }
    
    /**
     * posted_to_mmc, attempt_post_to_mmc_date and boosted_session_state all start at 0; the insert
     * result is not checked.
     */
    @Override
    public void insertSessionCount(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int protectedDeadzoneCount, int unprotectedDeadzoneCount, int protectedDeadzoneAcceleratedCount, int unprotectedDeadzoneAcceleratedCount, long date) {
        final ContentValues2 values = new ContentValues2();
        values.putString("ssid", ssid);
        values.putInt("secured_count", securedCount);
        values.putInt("unsecured_count", unsecuredCount);
        values.putInt("protected_boosted_count", protectedBoostedCount);
        values.putInt("unprotected_boosted_count", unprotectedBoostedCount);
        values.putLong("date", date);
        values.putInt("posted_to_mmc", 0);
        values.putInt("attempt_post_to_mmc_date", 0);
        values.putInt("boosted_session_state", 0);
        values.putInt("protected_deadzone_count", protectedDeadzoneCount);
        values.putInt("unprotected_deadzone_count", unprotectedDeadzoneCount);
        values.putInt("protected_deadzone_accelerated_count", protectedDeadzoneAcceleratedCount);
        values.putInt("unprotected_deadzone_accelerated_count", unprotectedDeadzoneAcceleratedCount);
        database.insert("wifi_session_count", values);
    }

    /**
     * The same inclusive date range as the SSID variant, taken across every SSID.
     */
    @Override
    public List getSessionCountsInDateRange(long startDate, long expireDate) {
        String sql =  "SELECT "+(StringUtils.join(this.columns, ", "))+" FROM wifi_session_count";
        sql += " WHERE date>=?  AND date<=?";
        return database.queryList(sql, new String[] { String.valueOf(startDate), String.valueOf(expireDate) }, new SessionCountRowMapper(), false);
    }

    /**
     * Runs the statement text as given, with no bound arguments.
     */
    @Override
    public void execSql(final String sql) {
        database.execute(sql);
    }

    /**
     * Only builds the statement text: the long is concatenated into the _id condition, so 42 gives
     * "delete from wifi_session_count where _id=42". Nothing runs until the text is passed to
     * execSql.
     */
    @Override
    public String getDeleteSessionCountSql(final long timestamp) {
        return "delete from wifi_session_count where _id=" + timestamp;
    }

    /**
     * Matches on SSID and exact date rather than _id, so every row with that pair is overwritten
     * and 0 means none exists. It resets boosted_session_state to 0 and sets posted_to_mmc to the
     * given value. date and attempt_post_to_mmc_date stay as they are.
     */
    @Override
    public int updateSessionCount(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int protectedDeadzoneCount, int unprotectedDeadzoneCount, int protectedDeadzoneAcceleratedCount, int unprotectedDeadzoneAcceleratedCount, long date, long postedToMmc) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putInt("secured_count", securedCount);
        values.putInt("unsecured_count", unsecuredCount);
        values.putInt("protected_boosted_count", protectedBoostedCount);
        values.putInt("unprotected_boosted_count", unprotectedBoostedCount);
        values.putLong("posted_to_mmc", postedToMmc);
        values.putInt("boosted_session_state", 0);
        values.putInt("protected_deadzone_count", protectedDeadzoneCount);
        values.putInt("unprotected_deadzone_count", unprotectedDeadzoneCount);
        values.putInt("protected_deadzone_accelerated_count", protectedDeadzoneAcceleratedCount);
        values.putInt("unprotected_deadzone_accelerated_count", unprotectedDeadzoneAcceleratedCount);
        return database.update("wifi_session_count", values, "ssid=? AND date=?", new String[] { ssid, String.valueOf(date) });
    }

    /**
     * Copies each column only when present. The mapping is: _id to sequence, ssid to label,
     * secured_count to wifiCount, unsecured_count to mobileCount, date to startTime, posted_to_mmc
     * to endTime, attempt_post_to_mmc_date to timestamp. The boost fields map
     * protected_boosted_count to cacheHitCount, unprotected_boosted_count to blockedCount,
     * boosted_session_state to version. The dead zone fields map protected_deadzone_count to
     * throttledCount, unprotected_deadzone_count to redirectCount,
     * protected_deadzone_accelerated_count to compressedCount,
     * unprotected_deadzone_accelerated_count to errorCount.
     */
    public static class SessionCountRowMapper implements RowMapper {
        @Override
        public RequestCounters mapRow(RowCursor cursor) {
            final RequestCounters requestCounters = new RequestCounters();
            if (cursor.hasColumn("_id")) {
                requestCounters.setSequence(cursor.getLong("_id"));
            }
            if (cursor.hasColumn("ssid")) {
                requestCounters.setLabel(cursor.getString("ssid"));
            }
            if (cursor.hasColumn("secured_count")) {
                requestCounters.setWifiCount(cursor.getInt("secured_count"));
            }
            if (cursor.hasColumn("unsecured_count")) {
                requestCounters.setMobileCount(cursor.getInt("unsecured_count"));
            }
            if (cursor.hasColumn("date")) {
                requestCounters.setStartTime(cursor.getLong("date"));
            }
            if (cursor.hasColumn("posted_to_mmc")) {
                requestCounters.setEndTime(cursor.getLong("posted_to_mmc"));
            }
            if (cursor.hasColumn("attempt_post_to_mmc_date")) {
                requestCounters.setTimestamp(cursor.getLong("attempt_post_to_mmc_date"));
            }
            if (cursor.hasColumn("protected_boosted_count")) {
                requestCounters.setCacheHitCount(cursor.getInt("protected_boosted_count"));
            }
            if (cursor.hasColumn("unprotected_boosted_count")) {
                requestCounters.setBlockedCount(cursor.getInt("unprotected_boosted_count"));
            }
            if (cursor.hasColumn("boosted_session_state")) {
                requestCounters.setVersion(cursor.getInt("boosted_session_state"));
            }
            if (cursor.hasColumn("protected_deadzone_count")) {
                requestCounters.setThrottledCount(cursor.getInt("protected_deadzone_count"));
            }
            if (cursor.hasColumn("unprotected_deadzone_count")) {
                requestCounters.setRedirectCount(cursor.getInt("unprotected_deadzone_count"));
            }
            if (cursor.hasColumn("protected_deadzone_accelerated_count")) {
                requestCounters.setCompressedCount(cursor.getInt("protected_deadzone_accelerated_count"));
            }
            if (cursor.hasColumn("unprotected_deadzone_accelerated_count")) {
                requestCounters.setErrorCount(cursor.getInt("unprotected_deadzone_accelerated_count"));
            }
            return requestCounters;
        }
    }

    // Accessors used from the transaction callbacks
    public static int updatePostedToMmcHelper(WifiSessionCountDataSource source, RequestCounters requestCounters, long timestamp) throws SQLException {
        // Returns the instance method's row count unchanged; 0 when the sequence matches no _id.
        return source.updatePostedToMmc(requestCounters, timestamp);
    }

    public static int updateAttemptPostToMmcDateHelper(WifiSessionCountDataSource source, RequestCounters requestCounters, long timestamp) throws SQLException {
        return source.updateAttemptPostToMmcDate(requestCounters, timestamp);
    }
}

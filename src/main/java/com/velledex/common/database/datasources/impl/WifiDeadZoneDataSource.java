/*
 * Keeps wifi dead zone rows in wifi_dead_zones. Each row has an SSID, a BSSID, latitude, longitude
 * and altitude strings, numPrimarySwitchesToCell, a date and two post-tracking timestamps where 0
 * means not yet. insertDeadZone writes rows with both timestamps at 0. selectAllToPostToMmc
 * returns rows still at 0 for both, and the batch methods stamp them inside a transaction. Reads
 * select the column list built once in the constructor and map rows into AppRecord through
 * DeadZoneRowMapper.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.apache.commons.MutableInt;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import datasources.DatabaseTask;
import datasources.MmcPostable;
import database.ContentValues2;
import database.DataSourceContext;
import database.RowCursor;
import database.RowMapper;
import lombok.SneakyThrows;
import app.netstats.AppRecord;
import app.database.tables.WifiDeadZonesTable;
import app.core.DateUtils;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class WifiDeadZoneDataSource extends AbstractDataSource implements datasource.WifiDeadZoneDataSource, MmcPostable {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(WifiDeadZoneDataSource.class.getName());
    public final String[] columns;

    /**
     * Column names are taken in the order WifiDeadZonesTable.buildColumns returns them, so each
     * SELECT here lists the table's defined columns.
     */
    public WifiDeadZoneDataSource(DataSourceContext dataSourceContext) {
        super(dataSourceContext);
        List<String> names = new LinkedList();;
        for (ColumnDefinition def : WifiDeadZonesTable.buildColumns()) {
            names.add(def.getName());
        }
        columns = names.toArray(new String[0]);
    }

    /**
     * Matches on _id and all five identity strings, so a row whose id matches but whose location
     * differs is left alone and 0 is returned. Sets the switch count, date and post_to_mmc_date,
     * and leaves attempt_post_to_mmc_date unchanged.
     */
    @Override
    public int updateDeadZone(long id, String ssid, String bssid, String latitude, String longitude, String altitude, int numPrimarySwitchesToCell, long date, long postToMmcDate) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putInt("numPrimarySwitchesToCell", numPrimarySwitchesToCell);
        values.putLong("post_to_mmc_date", postToMmcDate);
        values.putLong("date", date);
        return database.update("wifi_dead_zones", values, "_id=? AND ssid=? AND bssid=? AND latitude=? AND longitude=? AND altitude=?", new String[] { String.valueOf(id), ssid, bssid, latitude, longitude, altitude});
    }

    /**
     * Keys on the record's row id, which DeadZoneRowMapper fills from _id; returns 0 when that id
     * no longer exists.
     */
    public final int updateAttemptPostToMmcDate(final AppRecord appRecord, final long timestamp) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putLong("attempt_post_to_mmc_date", timestamp);
        return database.update("wifi_dead_zones", values, "_id=?", new String[] { String.valueOf(appRecord.getRowId()) });
    }

    public final int updatePostToMmcDate(final AppRecord appRecord, final long timestamp) throws SQLException {
        final ContentValues2 values = new ContentValues2();
        values.putLong("post_to_mmc_date", timestamp);
        return database.update("wifi_dead_zones", values, "_id=?", new String[] { String.valueOf(appRecord.getRowId()) });
    }

    /**
     * An empty list returns 0 without starting a transaction. Otherwise the per-row counts are
     * summed, so three records of which one no longer exists give 2.
     */
    @Override
    public int updatePostToMmcDates(final List records, final long timestamp) {
        if (records.size() == 0) {
            return 0;
        }
        // MutableInt holds the total because the anonymous task can only capture effectively final
        // locals.
        final MutableInt count = new MutableInt();
        this.runTransaction(new DatabaseTask() {
            @Override
            @SneakyThrows
            public void execute() {
                for (final AppRecord v : (List<AppRecord>) records) {
                    try {
                        count.add(updatePostToMmcDateHelper(WifiDeadZoneDataSource.this, v, timestamp));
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
    public int updateAttemptPostToMmcDates(final List records, final long timestamp) {
        if (records.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();
        this.runTransaction(new DatabaseTask() {
            @Override
            @SneakyThrows
            public void execute() {
                for (final AppRecord v : (List<AppRecord>) records) {
                    try {
                        count.add(updateAttemptPostToMmcDateHelper(WifiDeadZoneDataSource.this, v, timestamp));
                        continue;
                    } catch (RuntimeException ex) {
                        throw new SQLException(ex);
                    }
                }
            }
        });
        return count.intValue();
    }

    /**
     * The date comparison is inclusive: a row dated exactly startDay is returned and one a
     * millisecond later is not.
     */
    @Override
    public List<AppRecord> selectAllToPostToMmc() {
        String sql = "SELECT "+(StringUtils.join(this.columns, ", "))+" FROM wifi_dead_zones";
        final long startDay = DateUtils.startOfDay(System.currentTimeMillis());
        // Not yet posted nor attempted, dated up to the start of today
        sql += " WHERE post_to_mmc_date=0  AND attempt_post_to_mmc_date=0 AND date<= ?";
        LOG.debug("selectAllToPostToMmc: sql='"+sql+"', date="+ startDay );
        List<AppRecord> dataUsage = database.queryList(sql, new String[] { String.valueOf(startDay) }, new DeadZoneRowMapper(), false);
        return dataUsage;
    }

    /**
     * The insert result is not checked. Both timestamps start at 0, so the row qualifies for
     * selectAllToPostToMmc once its date reaches the cutoff.
     */
    @Override
    public void insertDeadZone(String ssid, String bssid, String latitude, String longitude, String altitude, int numPrimarySwitchesToCell, long date) {
        final ContentValues2 values = new ContentValues2();
        values.putString("ssid", ssid);
        values.putString("bssid", bssid);
        values.putLong("date", date);
        values.putString("latitude", latitude);
        values.putString("longitude", longitude);
        values.putString("altitude", altitude);
        values.putInt("numPrimarySwitchesToCell", numPrimarySwitchesToCell);
        values.putInt("post_to_mmc_date", 0);
        values.putInt("attempt_post_to_mmc_date", 0);
        database.insert("wifi_dead_zones", values);
    }

    /**
     * Requires an exact match on the identity fields and both timestamps, so finding a
     * not-yet-posted zone means passing 0 and 0. A null result from queryOne becomes
     * NotFoundException.
     */
    @Override
    public AppRecord findDeadZone(String ssid, String bssid, String latitude, String longitude, String altitude, long postToMmc, long attemptPostToMmc) throws NotFoundException {
        String sql = "SELECT "+(StringUtils.join(this.columns, ", "))+" FROM wifi_dead_zones";
        sql += " WHERE ssid=? AND bssid=? AND latitude=? AND longitude=? AND altitude=? AND post_to_mmc_date=? AND attempt_post_to_mmc_date=?";
        AppRecord record = (AppRecord) database.queryOne(sql, new String[]{ssid, bssid, latitude, longitude, altitude, String.valueOf(postToMmc), String.valueOf(attemptPostToMmc) }, new DeadZoneRowMapper(), false);
        if (record == null) {
            throw new NotFoundException();
        }
        return record;
    }

    /**
     * Copies each column only when the cursor has it, leaving AppRecord's defaults otherwise. The
     * mapping is: _id to rowId, ssid to title, bssid to domain, date to firstSeen, latitude to
     * sourceUrl, longitude to version, altitude to packageName, numPrimarySwitchesToCell to
     * status, post_to_mmc_date to lastSeen, attempt_post_to_mmc_date to expiresAt.
     */
    public static class DeadZoneRowMapper implements RowMapper {
        @Override
        public AppRecord mapRow(RowCursor cursor) {
            AppRecord appRecord = new AppRecord();
            if (cursor.hasColumn("_id")) {
                appRecord.setRowId(cursor.getLong("_id"));
            }
            if (cursor.hasColumn("ssid")) {
                appRecord.setTitle(cursor.getString("ssid"));
            }
            if (cursor.hasColumn("bssid")) {
                appRecord.setDomain(cursor.getString("bssid"));
            }
            if (cursor.hasColumn("date")) {
                appRecord.setFirstSeen(cursor.getLong("date"));
            }
            if (cursor.hasColumn("latitude")) {
                appRecord.setSourceUrl(cursor.getString("latitude"));
            }
            if (cursor.hasColumn("longitude")) {
                appRecord.setVersion(cursor.getString("longitude"));
            }
            if (cursor.hasColumn("altitude")) {
                appRecord.setPackageName(cursor.getString("altitude"));
            }
            if (cursor.hasColumn("numPrimarySwitchesToCell")) {
                appRecord.setStatus(cursor.getInt("numPrimarySwitchesToCell"));
            }
            if (cursor.hasColumn("post_to_mmc_date")) {
                appRecord.setLastSeen(cursor.getLong("post_to_mmc_date"));
            }
            if (cursor.hasColumn("attempt_post_to_mmc_date")) {
                appRecord.setExpiresAt(cursor.getLong("attempt_post_to_mmc_date"));
            }
            return appRecord;
        }
    }

    // Accessors used from the transaction callbacks
    public static int updatePostToMmcDateHelper(WifiDeadZoneDataSource source, AppRecord appRecord, long timestamp) throws SQLException {
        // Returns the instance method's row count unchanged.
        return source.updatePostToMmcDate(appRecord, timestamp);
    }

    public static int updateAttemptPostToMmcDateHelper(WifiDeadZoneDataSource source, AppRecord appRecord, long timestamp) throws SQLException {
        return source.updateAttemptPostToMmcDate(appRecord, timestamp);
    }
}

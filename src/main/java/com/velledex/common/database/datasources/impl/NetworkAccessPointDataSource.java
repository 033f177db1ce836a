/*
 * Stores Wi-Fi access points as rows of the network_access_point table and hands them back as
 * ConnectionSnapshot objects whose general-purpose fields carry the row's columns.
 * findOrCreateAccessPoint looks a row up by bssid and ssid, or inserts a new one, and both paths
 * return the row's _id in durationMillis. The posting cycle runs on two flags.
 * selectAllToPostToMmc returns rows whose posted_to_mmc and attempt_post_to_mmc_date are both 0,
 * markAllPosted and markAllAttempted set those flags, and clearPostedToMmc or updateGpsLocation
 * reset them to 0. The update methods take their row key from each snapshot's durationMillis,
 * which is the field the row mapper fills from _id.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.apache.commons.MutableInt;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;
import datasources.DatabaseTask;
import dataaccess.NetworkAccessPointQueries;
import dataaccess.NetworkAccessPointStore;
import lombok.SneakyThrows;
import app.netstats.ConnectionSnapshot;
import database.ContentValues2;
import database.DataSourceContext;
import database.RowCursor;
import database.RowMapper;
import app.database.tables.NetworkAccessPointTable;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class NetworkAccessPointDataSource extends AbstractDataSource implements NetworkAccessPointStore, NetworkAccessPointQueries {


    public static final Logger log = MoboLogger.INSTANCE.getLogger(NetworkAccessPointDataSource.class.getName());

    /**
     * Column names in the order NetworkAccessPointTable.createColumns defines them. They are
     * joined into every SELECT list, so the mapper's hasColumn checks find each column.
     */
    public final String[] columns;

    /**
     * Initialize the datasource using the given context.
     *
     * @param dataSourceContext {@link DataSourceContext}
     */
    public NetworkAccessPointDataSource(DataSourceContext dataSourceContext) {
        // The loop reads this class's own table definition, and the base class is set up first.
        super(dataSourceContext);
        List<String> list = new LinkedList<String>();
        for (ColumnDefinition c:NetworkAccessPointTable.createColumns()) {
            list.add(c.getName());
        }
        columns = list.toArray(new String[0]);
    }

    public long insertAccessPoint(final String apType,
                                  final String networkAccessPointId,
                                  final String networkId,
                                  final String cellType,
                                  final Double latitude,
                                  final Double longitude,
                                  final String moreInfoClient
    ) {
        // The new row's _id is whatever database.insert returns, and it is passed back unchanged.
        long accessPointId;

        final ContentValues2 apCv = new ContentValues2();
        apCv.put("ap_type", apType);
        apCv.put("network_access_point_id", networkAccessPointId); // bssid for wifi
        apCv.put("network_id", networkId); // ssid for wifi
        apCv.put("cell_type", cellType); // optional
        apCv.put("latitude", latitude);
        apCv.put("longitude", longitude);
        apCv.put("more_info_client", moreInfoClient);
        // Both flags start at 0, so selectAllToPostToMmc picks up a new row until it is marked
        // posted or attempted.
        apCv.put("posted_to_mmc", Integer.valueOf(0));
        apCv.put("attempt_post_to_mmc_date", Integer.valueOf(0));
        // Milliseconds since the epoch, taken when the row is inserted.
        apCv.put("create_date", System.currentTimeMillis());

        accessPointId = database.insert("network_access_point",  apCv);


        return accessPointId;
    }

    /**
     * Static forwarders to the instance setters, called by the anonymous transaction tasks in
     * markAllPosted and markAllAttempted with NetworkAccessPointDataSource.this.
     */
    public static int updatePostedToMmc(NetworkAccessPointDataSource ds, ConnectionSnapshot connection, long postedToMmc) throws SQLException {
        return ds.setPostedToMmc(connection, postedToMmc);
    }

    public static int updateAttemptPostDate(NetworkAccessPointDataSource ds, ConnectionSnapshot connection, long attemptPostDate) throws SQLException {
        return ds.setAttemptPostDate(connection, attemptPostDate);
    }

    /**
     * Sets attempt_post_to_mmc_date on one row and returns the count of rows updated, which is 0
     * when no row has that _id.
     */
    public final int setAttemptPostDate(ConnectionSnapshot connection, long attemptPostDate) throws SQLException {
        final ContentValues2 cv = new ContentValues2();
        cv.put("attempt_post_to_mmc_date", Long.valueOf(attemptPostDate));
        final String table = "network_access_point";
        final String whereClause = "_id=?";
        // The row key comes from durationMillis, where the row mapper and findOrCreateAccessPoint
        // store the _id.
        String[] values = {String.valueOf(connection.getDurationMillis())};
        return database.update(table, cv, whereClause, values);
    }


    @Override
    public void updateGpsLocation(long id, Double latitude, Double longitude, String moreInfoClient) throws SQLException {

        int count = 0;

        // Every Throwable, logging errors included, is logged and rethrown as SQLException. A
        // missing row is not an error and only logs a warning below.
        try {
            final ContentValues2 cv = new ContentValues2();
            cv.put("latitude", latitude);
            cv.put("longitude", longitude);
            cv.put("more_info_client", moreInfoClient);
            // Resetting both flags makes the moved point eligible again for selectAllToPostToMmc,
            // so the new location gets posted.
            cv.put("posted_to_mmc", Integer.valueOf(0));
            cv.put("attempt_post_to_mmc_date", Integer.valueOf(0));
            final String table = "network_access_point";
            final String whereClause = "_id = ?";
            String[] whereValues = {String.valueOf(id)};
            count = database.update(table, cv, whereClause, whereValues);

            log.warn("updateGpsLocation: id={}, latitude={}, longitude={}, wifiInfo={}", id,latitude,longitude,moreInfoClient);

        } catch (Throwable e) {
            log.error("Database error", e);
            throw new SQLException(e);
        }
        if (count == 0) {
            log.warn("No NetworkAccessPoint found to update, id=" + id);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("NetworkAccessPoint Record updated: " + id);
            }
        }
    }

    /**
     * Same pattern as setAttemptPostDate, but it writes posted_to_mmc. The result is 1 per
     * matching row and 0 when the _id is absent.
     */
    public final int setPostedToMmc(ConnectionSnapshot connection, long postedToMmc) throws SQLException {
        final ContentValues2 cv = new ContentValues2();
        cv.put("posted_to_mmc", Long.valueOf(postedToMmc));
        final String table = "network_access_point";
        final String whereClause = "_id=?";
        String[] values = {String.valueOf(connection.getDurationMillis())};
        return database.update(table, cv, whereClause, values);
    }


    @Override
    public ConnectionSnapshot findById(long id) {

        // Starts as an empty snapshot, so a missing id returns a snapshot with default fields
        // rather than null.
        ConnectionSnapshot connection = new ConnectionSnapshot();
        String sql = "SELECT ";
        sql += StringUtils.join(columns, ", ") + " ";
        sql += "FROM network_access_point";
        sql += " WHERE _id=?";
        final String[] params = {String.valueOf(id)};
        @SuppressWarnings("unchecked")
        List<ConnectionSnapshot> results = database.query(sql, params, new NetworkAccessPointRowMapper(), false);
        // If several rows share the id, the first one wins and a warning is logged.
        if (results != null && results.size() > 0) {
            if (results.size() > 1) {
                log.warn("findById - found more than 1 entry for id={}", String.valueOf(id));
            }
            connection = results.get(0);
        }

        return connection;
    }

    /**
     * @return int - number of records updated successfully
     */
    @Override
    public int markAllPosted(final List<ConnectionSnapshot> connections, final long postedToMmc) {

        // An empty list returns 0 without opening a transaction. A null list throws
        // NullPointerException here.
        if (connections.size() == 0) {
            return 0;
        }
        // MutableInt carries the total out of the anonymous task, which cannot assign a local
        // variable of the enclosing method.
        final MutableInt count = new MutableInt();
        runTransaction(new DatabaseTask() {
            @Override
            @SneakyThrows
            public void execute() {
                int tempCount = 0;
                try {
                    for (ConnectionSnapshot connection : connections) {
                        try {
                            // Adds the rows each update reports. For example, three snapshots
                            // whose ids all exist give 3, and an id with no row adds 0. A
                            // RuntimeException becomes an SQLException, which @SneakyThrows lets
                            // escape execute without being declared.
                            tempCount += updatePostedToMmc(NetworkAccessPointDataSource.this, connection, postedToMmc);
                        } catch (RuntimeException e) {
                            throw new SQLException(e);
                        }
                    }
                } finally {
                    // Runs even when an update throws, so count still holds the rows updated
                    // before the failing one.
                    count.add(tempCount);
                }
            }
        });

        return count.intValue();
    }

    @Override
    public int markAllAttempted(final List<ConnectionSnapshot> connections, final long attemptPostDate) {

        // Mirrors markAllPosted, but writes attempt_post_to_mmc_date through updateAttemptPostDate
        // with the same counting and exception handling.
        if (connections.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();
        runTransaction(new DatabaseTask() {
            @Override
            @SneakyThrows
            public void execute() {
                int tempCount = 0;
                try {
                    for (ConnectionSnapshot connection : connections) {
                        try {
                            tempCount += updateAttemptPostDate(NetworkAccessPointDataSource.this, connection, attemptPostDate);
                        } catch (RuntimeException e) {
                            throw new SQLException(e);
                        }
                    }
                } finally {
                    count.add(tempCount);
                }
            }
        });

        return count.intValue();
    }


    @Override
    public List<ConnectionSnapshot> selectAllToPostToMmc() {
        String sql = "SELECT ";
        sql += StringUtils.join(columns, ", ") + " ";
        sql += "FROM network_access_point";
        // Only rows that were never posted and never attempted are selected. A nonzero attempt
        // date excludes a row until clearPostedToMmc or updateGpsLocation sets it back to 0.
        sql += " WHERE posted_to_mmc=0 ";
        sql += " AND attempt_post_to_mmc_date=0";

        log.debug("selectAllToPostToMmc: sql='" + sql);

        // There are no bind parameters, because the filter uses literal zeros.
        return database.query(sql, null, new NetworkAccessPointRowMapper(), false);
    }


    @Override
    public void clearPostedToMmc() throws SQLException {

        int count = 0;

        try {
            final ContentValues2 cv = new ContentValues2();
            cv.put("posted_to_mmc", Integer.valueOf(0));
            cv.put("attempt_post_to_mmc_date", Integer.valueOf(0));
            final String table = "network_access_point";
            // With no where clause, the update is not limited to one _id. The count of rows
            // changed is logged as rows.
            final String whereClause = null;
            String[] whereValues = null;
            count = database.update(table, cv, whereClause, whereValues);

            log.warn("clearPostedToMMC: rows={}", count);


        } catch (Throwable e) {
            log.error("Database error", e);
            throw new SQLException(e);
        }

    }

    @Override
    public ConnectionSnapshot findOrCreateAccessPoint(String bssid, String ssid, String moreInfoClient) {

        log.warn("findOrCreateAccessPoint bssid={}, ssid={}", bssid, ssid);

        // If both bssid and ssid are null, this empty snapshot is returned with no query and no
        // insert.
        ConnectionSnapshot connection = new ConnectionSnapshot();
        if (bssid == null && ssid == null) {
            // Nothing to look up without a bssid or ssid
        } else {

            String sql = "SELECT ";
            sql += StringUtils.join(columns, ", ") + " ";
            sql += "FROM network_access_point";
            // Only rows typed 'A' are searched, which matches the "A" this method writes when it
            // inserts.
            sql += " WHERE ap_type='A' ";
            sql += " AND network_access_point_id = ?";
            // In SQL, "network_id = NULL" never matches, so a null ssid needs the IS NULL form to
            // find the row it inserted.
            if (ssid == null) {
                sql += " AND network_id IS NULL";
            } else {
                sql += " AND network_id = ?";
            }

            // a missing bssid is looked up and stored as the text "null"
            if (bssid == null) {
                // Done after building the SQL but before binding, so lookup and insert use the
                // same "null" text and a later call finds the row. A null ssid is matched with
                // "network_id IS NULL" and is not bound.
                bssid = "null";
            }
            // The parameter count follows the placeholders built above. For example, bssid "aa"
            // with a null ssid gives {"aa"}, and with ssid "net" gives {"aa", "net"}.
            final String[] params = ssid == null ? new String[]{bssid} : new String[]{bssid, ssid};

            @SuppressWarnings("unchecked")
            List<ConnectionSnapshot> results = database.query(sql, params, new NetworkAccessPointRowMapper(), false);
            if (results != null && results.size() > 0) {
                if (results.size() > 1) {
                    log.warn("findOrCreateAccessPoint - found more than 1 entry for bssid={}, ssid={}", bssid, ssid);
                }
                connection = results.get(0);
            } else {
                //  create new entry
                Long id = insertAccessPoint(
                        "A", // Assumes wifi
                        bssid,
                        ssid,
                        null, // not applicable to wifi
                        Double.valueOf(0),
                        Double.valueOf(0),
                        moreInfoClient);
                // A newly created row comes back with only durationMillis set to its _id. A row
                // found by the query comes back with every mapped field filled.
                connection.setDurationMillis(id.longValue());

                log.warn("findOrCreateAccessPoint Created new id={}, bssid={}, ssid={}", id, bssid, ssid);
            }
        }

        return connection;
    }


    /**
     * Maps network_access_point rows to ConnectionSnapshot objects
     */
    public static class NetworkAccessPointRowMapper implements RowMapper<ConnectionSnapshot> {

        /**
         * Each column is copied only if the cursor has it, so a query that selects fewer columns
         * leaves the missing fields at their defaults.
         */
        @Override
        public ConnectionSnapshot mapRow(RowCursor cursor) {

            ConnectionSnapshot connection = new ConnectionSnapshot();

            if (cursor.hasColumn("_id")) {
                // The _id is placed in durationMillis, and setPostedToMmc and setAttemptPostDate
                // later read it there as the row key.
                connection.setDurationMillis(cursor.getLong("_id"));
            }

            if (cursor.hasColumn("ap_type")) {
                // Reuse the networkName value to represent WiFi or Cellular
                connection.setNetworkName(cursor.getString("ap_type"));
            }

            if (cursor.hasColumn("network_access_point_id")) {
                // Reuse the operatorName value for the access point id
                connection.setOperatorName(cursor.getString("network_access_point_id"));
            }

            if (cursor.hasColumn("network_id")) {
                // Reuse countryCode value for ssid
                connection.setCountryCode(cursor.getString("network_id"));
            }

            if (cursor.hasColumn("cell_type")) {
                // Reuse technology value
                connection.setTechnology(cursor.getString("cell_type"));
            }

            if (cursor.hasColumn("latitude")) {
                connection.setLatitude(cursor.getDouble("latitude"));
            }

            if (cursor.hasColumn("longitude")) {
                connection.setLongitude(cursor.getDouble("longitude"));
            }

            if (cursor.hasColumn("more_info_client")) {
                // Reuse deviceModel value
                connection.setDeviceModel(cursor.getString("more_info_client"));
            }

            if (cursor.hasColumn("posted_to_mmc")) {
                // Reuse startTime value
                connection.setStartTime(cursor.getLong("posted_to_mmc"));
            }

            if (cursor.hasColumn("attempt_post_to_mmc_date")) {
                // Reuse endTime value
                connection.setEndTime(cursor.getLong("attempt_post_to_mmc_date"));
            }

            if (cursor.hasColumn("create_date")) {
                // Reuse endTime value
                connection.setEndTime(cursor.getLong("create_date"));
            }

            return connection;
        }
    }

}

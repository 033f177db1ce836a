/*
 * Reads and writes resource_statistic rows, each holding a domain, a resource name, a request
 * count, bytes in, bytes out and a last request time, through the inherited database. Writes
 * either insert a full row or overwrite the counters of the row keyed by domain and resource name.
 * Aggregate queries sum bytes_in per domain, and one of them joins domain_statistic to keep only
 * domains with enough cachable requests. Nested RowMapper classes turn cursor rows into
 * UsageSummary or LabelValuePair objects.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.List;


import database.ContentValues2;
import database.DataSourceContext;
import database.QueryBuilder;
import database.RowCursor;
import database.RowMapper;
import app.netstats.LabelValuePair;
import app.netstats.UsageSummary;
import app.database.tables.ResourceStatisticTable;

public class ResourceStatisticDataSource extends AbstractDataSource implements datasource.ResourceStatisticDataSource {

    public static final org.slf4j.Logger LOGGER = MoboLogger.INSTANCE.getLogger(ResourceStatisticDataSource.class
            .getName());

    /**
     * Column names in table order, used by getStatistic to build its select.
     */
    public static final String[] COLUMNS = new String[]{
            "_id",
            "domain",
            "resource_name",
            "requests",
            "bytes_in",
            "bytes_out",
            "last_request_date",
    };

    public ResourceStatisticDataSource(DataSourceContext context) {
        super(context);
    }

    /**
     * Replaces rather than adds to the counters and timestamp of rows matching both domain and
     * resourceName, and returns the changed row count, 0 when no row matched.
     */
    @Override
    public int updateStatistic(String domain, String resourceName, int requestCount, long kilobyteCount,
                               long uploadKilobyteCount, long lastRequestMillis) throws SQLException {
        ContentValues2 contentValues = new ContentValues2();

        contentValues.putInt(
                "requests", requestCount);
        contentValues.putLong(
                "bytes_in", kilobyteCount);
        contentValues.putLong(
                "bytes_out", uploadKilobyteCount);
        contentValues.putLong(
                "last_request_date", lastRequestMillis);

        return database.update("resource_statistic", contentValues, "domain=? and " +
                "resource_name=?", new String[]{domain, resourceName});
    }

    /**
     * The comparison is strict, so rows stamped exactly at date are kept.
     */
    @Override
    public int deleteOlderThan(long date) {
        return database.delete("resource_statistic", "last_request_date<?",
                new String[]{String.valueOf(date)});
    }

    @Override
    public List getRepeatDomainBytes(int minCachedResource, long minKilobytes) {

        String query = buildRepeatBytesQuery(minCachedResource, minKilobytes);

        return database.query(query, null, new DomainRepeatBytesMapper(), false);
    }

    /**
     * Sums bytes_in per domain, counting only resources requested more than once and only domains
     * with requests_cachable above minCachedResource in domain_statistic. A domain is kept when
     * its sum exceeds minKilobytes. For example, arguments 5 and 100 give "requests_cachable > 5"
     * and "having sum(bytes_in) > 100"; both limits are strict.
     */
    public final String buildRepeatBytesQuery(int minCachedResource, long minKilobytes) {
        return String.format("select domain, sum(bytes_in) as repeat_bytes from " +
                "( " +
                "    select " +
                "        rs.domain, " +
                "        rs.resource_name, " +
                "        rs.bytes_in, " +
                "        rs.requests " +
                "    from " +
                "        resource_statistic rs join " +
                "        ( " +
                "            select distinct domain from domain_statistic where requests_cachable > %d " +
                "        ) d on rs.domain = d.domain " +
                "    where " +
                "        requests > 1 ) group by domain having sum(bytes_in) > %d;"
                , minCachedResource, minKilobytes);
    }

    @Override
    public void deleteByDomain(String domain) {

        // the domain is bound as an argument; a null domain matches no rows
        int rowsDeleted = domain == null ? 0 : database.delete("resource_statistic", "domain = ?",
                new String[]{domain});

        LOGGER.info("Deleted " + rowsDeleted + " rows from resource_statistic");
    }

    @Override
    public List getAll() {
        return database.query(ResourceStatisticTable.selectAllQuery,
                AccountQueryParams.SELECTION_ARGS,
                new ResourceStatisticMapper(), false);
    }

    /**
     * Inserts without checking for an existing row with the same domain and resource name; the
     * result of insert is discarded.
     */
    @Override
    public void saveStatistic(String domain, String resourceName, int requestCount, long kilobyteCount,
                              long uploadKilobyteCount, long lastRequestMillis) {
        ContentValues2 contentValues = new ContentValues2();

        contentValues.putString(
                "domain", domain);
        contentValues.putString(
                "resource_name", resourceName);
        contentValues.putInt(
                "requests", requestCount);
        contentValues.putLong(
                "bytes_in", kilobyteCount);
        contentValues.putLong(
                "bytes_out", uploadKilobyteCount);
        contentValues.putLong(
                "last_request_date", lastRequestMillis);

        database.insert("resource_statistic", contentValues);
    }

    @Override
    public void reset() {
        // No where clause or arguments are passed, unlike deleteByDomain and deleteOlderThan.
        int rowsDeleted = database.delete("resource_statistic", null, null);

        LOGGER.info("Deleted " + rowsDeleted + " rows from resource_statistic");
    }

    /**
     * Unlike buildRepeatBytesQuery, this applies no request-count or cachable filter; the alias
     * bytes_in is what DomainBytesInMapper reads.
     */
    @Override
    public List getDomainBytesTotals() {

        return database.query("select domain, sum(bytes_in) as bytes_in from resource_statistic " +
                "group by domain", AccountQueryParams.SELECTION_ARGS,
                new DomainBytesInMapper(), false);
    }

    @Override
    public UsageSummary getStatistic(String domain, String resourceName) {

        // The two placeholders are bound in order to domain, then resourceName.
        String query = QueryBuilder.build("resource_statistic", COLUMNS,
                "domain=? and resource_name=?",
                AccountQueryParams.GROUP_BY,
                AccountQueryParams.HAVING,
                AccountQueryParams.ORDER_BY,
                AccountQueryParams.LIMIT);

        return (UsageSummary) database.queryForObject(query, new String[]{domain, resourceName},
                new ResourceStatisticMapper(), false);
    }

    /**
     * Copies each selected column into a UsageSummary setter: _id to total bytes, domain to host
     * name, resource_name to remote address, requests to port, bytes_in and bytes_out to their
     * fields, and last_request_date to packets. Columns are read by name, so the query must select
     * all seven.
     */
    public static class ResourceStatisticMapper implements RowMapper {

        @Override
        public UsageSummary mapRow(RowCursor cursor) {
            UsageSummary usageSummary = new UsageSummary();

            usageSummary.setTotalBytes(cursor.getLong("_id"));
            usageSummary.setHostName(cursor.getString("domain"));
            usageSummary.setRemoteAddress(cursor.getString("resource_name"));
            usageSummary.setPort(cursor.getInt("requests"));
            usageSummary.setBytesIn(cursor.getLong("bytes_in"));
            usageSummary.setBytesOut(cursor.getLong("bytes_out"));
            usageSummary.setPackets(cursor.getLong("last_request_date"));

            return usageSummary;
        }
    }

    /**
     * Reads the repeat_bytes alias produced by buildRepeatBytesQuery.
     */
    public static class DomainRepeatBytesMapper implements RowMapper {

        @Override
        public LabelValuePair mapRow(RowCursor cursor) {
            LabelValuePair domainBytes = new LabelValuePair();

            domainBytes.setLabel(cursor.getString("domain"));
            domainBytes.setValue(cursor.getLong("repeat_bytes"));

            return domainBytes;
        }
    }

    /**
     * Fills only host name and bytes in, the two columns getDomainBytesTotals selects.
     */
    public static class DomainBytesInMapper implements RowMapper {

        @Override
        public UsageSummary mapRow(RowCursor cursor) {
            UsageSummary usageSummary = new UsageSummary();

            usageSummary.setHostName(cursor.getString("domain"));
            usageSummary.setBytesIn(cursor.getLong("bytes_in"));

            return usageSummary;
        }
    }
}

/*
 * Stores per-domain cache byte counts with a timestamp and an optional connection type in the
 * daily_domain_statistic table. Row mappers read them back as CacheUsageRecord or TimestampRecord
 * objects. Queries are assembled as SQL strings, with the time bounds bound as string arguments.
 * The connection type is stored as the enum's ordinal and turned back into a constant by index, so
 * the order of the ConnectionType constants must stay stable for stored rows to keep their
 * meaning.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;

import database.ContentValues2;
import database.DataSourceContext;
import database.RowCursor;
import database.RowMapper;
import datasource.DailyDomainCachedBytesDataSource;
import app.netstats.CacheUsageRecord;
import app.netstats.TimestampRecord;
import app.database.tables.DailyDomainStatisticTable;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class DomainStatisticDataSource extends AbstractDataSource implements DailyDomainCachedBytesDataSource {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DomainStatisticDataSource.class.getName());

    public final String[] columnNames;

    public DomainStatisticDataSource(DataSourceContext databaseProvider) {
        super(databaseProvider);

        // Collects column names in the order DailyDomainStatisticTable.getColumns returns them.
        List<String> names = new LinkedList<String>();
        for (ColumnDefinition colDef : DailyDomainStatisticTable.getColumns()) {
            names.add(colDef.getName());
        }
        this.columnNames = names.toArray(new String[0]);
    }

    @Override
    public List getDomainStatistics(long startTime, long endTime, final int orderByBytes) {

        // Sums bytes_from_cache per domain and timestamp over the half-open range from startTime
        // inclusive to endTime exclusive.
        final StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append("timestamp");
        builder.append(", ");
        builder.append("domain");
        builder.append(", ");
        builder.append("sum(");
        builder.append("bytes_from_cache");
        builder.append(") as ");
        builder.append("bytes_from_cache");
        builder.append(" from ");
        builder.append("daily_domain_statistic");
        builder.append(" where ");
        builder.append("timestamp");
        builder.append(" >= ? and ");
        builder.append("timestamp");
        builder.append(" < ?");
        builder.append(" group by ");
        builder.append("domain");
        builder.append(", ");
        builder.append("timestamp");

        // A positive orderByBytes turns the result into a top list: with 10 the query ends "ORDER
        // BY bytes_from_cache DESC  LIMIT 10". Zero or a negative value adds no ordering and no
        // limit.
        if (orderByBytes > 0) {
            builder.append(" ORDER BY ");
            builder.append("bytes_from_cache");
            builder.append(" DESC ");
            builder.append(" LIMIT ");
            builder.append(orderByBytes);
        }

        // The select has no connection_type column, so StatisticRowMapper's hasColumn check leaves
        // the connection type unset on these records.
        return this.database.queryForList(builder.toString(), new String[]{String.valueOf(startTime), String.valueOf(endTime)}, new StatisticRowMapper(), false);
    }

    @Override
    public List getDomainStatisticsTotals(long startDate, long endDate) {
        // Zero disables ordering and the limit, so this returns every grouped sum in the range.
        return this.getDomainStatistics(startDate, endDate, 0);
    }

    @Override
    public List getStatisticIds(long startDate, long endDate) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT _id ");
        sql.append(" FROM ");
        sql.append("daily_domain_statistic");
        // Both bounds are inclusive here, unlike the end-exclusive range in getDomainStatistics.
        sql.append(" WHERE timestamp>=? ");
        sql.append(" AND timestamp<=?");

        return this.database.queryForList(sql.toString(), new String [] {String.valueOf(startDate), String.valueOf(endDate)}, new IdRowMapper(), false);
    }

    @Override
    public void deleteByDomain(String domain) {
        int deletedRows = this.database.delete("daily_domain_statistic", "domain = ?", new String[]{domain});
        LOGGER.info("Deleted " + deletedRows + " rows from " + "daily_domain_statistic");
    }

    @Override
    public void addStatistic(String domain, long timestamp, long bytesFromCache, ConnectionType connectionType) {
        ContentValues2 values = new ContentValues2();
        values.putString("domain", domain);
        values.putLong("timestamp", timestamp);
        values.putLong("bytes_from_cache", bytesFromCache);
        // The connection type is kept as its ordinal, or null when none is given.
        values.putLong("connection_type", connectionType == null ? null : (long)connectionType.ordinal());
        this.database.insert("daily_domain_statistic", values);
    }

    @Override
    public List getAll() {

        String query = "select domain, timestamp, bytes_from_cache, connection_type from daily_domain_statistic order by domain, timestamp";

        // Rows come back unsummed, one record per stored row, sorted by domain and then by
        // timestamp.
        return this.database.queryForList(query, new String[0], new DomainStatisticRowMapper(), false);
    }

    @Override
    public void executeRawStatement(String sql) {
        this.database.execute(sql);
    }

    @Override
    public void reset() {
        // No where clause and no arguments are passed, so the delete is not limited by any
        // condition.
        int deletedRows = this.database.delete("daily_domain_statistic", null, null);
        LOGGER.info("Deleted " + deletedRows + " rows from " + "daily_domain_statistic");
    }

    @Override
    public String buildDeleteByIdSql(long id) {
        // Only builds the statement. The id is a long, so the concatenated text holds only digits
        // and an optional minus sign.
        return "delete from daily_domain_statistic where _id=" + id;
    }

    /**
     * Maps the _id column into the record's timestamp field, which getStatisticIds uses to carry
     * row ids.
     */
    public static class IdRowMapper implements RowMapper {

        @Override
        public TimestampRecord mapRow(RowCursor cursor) {
            TimestampRecord cacheUsageRecord = new TimestampRecord();
            cacheUsageRecord.setTimestamp(cursor.getLong("_id"));
            return cacheUsageRecord;
        }
    }


    public static class StatisticRowMapper implements RowMapper {
        @Override
        public CacheUsageRecord mapRow(RowCursor cursor) {

            CacheUsageRecord cacheUsageRecord = new CacheUsageRecord();

            cacheUsageRecord.setDate(cursor.getLong("timestamp"));
            cacheUsageRecord.setBytesFromCache(cursor.getLong("bytes_from_cache"));

            // An ordinal outside ConnectionType.values() throws inside the try and is caught,
            // which leaves the connection type null. Because the domain is read later in the same
            // block, such a row also ends up without its key.
            try {

                String connectionDbString = "connection_type";
                if (cursor.hasColumn(connectionDbString) &&
                        !cursor.isNull(connectionDbString)) {
                    int connectionTypeIndex = (int) cursor.getLong(connectionDbString);
                    cacheUsageRecord.setConnectionType(ConnectionType.values()[connectionTypeIndex]);
                }

                String domainKey = "domain";
                if (cursor.hasColumn(domainKey) &&
                        !cursor.isNull(domainKey)) {
                    cacheUsageRecord.setKey(cursor.getString(domainKey));
                }

            } catch (Throwable e) {
                cacheUsageRecord.setConnectionType(null);
            }

            return cacheUsageRecord;
        }
    }

    public static class DomainStatisticRowMapper implements RowMapper {
        @Override
        public CacheUsageRecord mapRow(RowCursor cursor) {

            CacheUsageRecord cacheUsageRecord = new CacheUsageRecord();

            // domain
            cacheUsageRecord.setKey(cursor.getString("domain"));

            // date
            cacheUsageRecord.setDate(cursor.getLong("timestamp"));

            // bytes from cache
            cacheUsageRecord.setBytesFromCache(cursor.getLong("bytes_from_cache"));

            // Only the connection type lookup is guarded; failures reading the domain, timestamp
            // or bytes above propagate to the caller.
            try {

                if (!cursor.isNull("connection_type")) {
                    int connectionTypeIndex = (int) cursor.getLong("connection_type");
                    cacheUsageRecord.setConnectionType(ConnectionType.values()[connectionTypeIndex]);
                }

            } catch (Throwable e) {
                cacheUsageRecord.setConnectionType(null);
            }

            return cacheUsageRecord;
        }
    }
}

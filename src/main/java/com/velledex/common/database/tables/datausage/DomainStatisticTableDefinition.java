/*
 * Describes the domain_statistic table: the column names and constraint strings handed to
 * DatabaseTable, the index statements returned by getIndexes, and a prebuilt query that sums
 * traffic per domain. selectColumns, aggregateQuery and indexStatements name columns as plain
 * strings that nothing checks against the column list. Renaming or dropping a column therefore
 * means editing those strings too, or the SQL refers to a column that no longer exists. A second
 * constructor lets a caller supply its own table name and columns.
 */
package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import com.velledex.common.database.tables.DatabaseTable;
import org.apache.commons.lang3.StringUtils;

/**
 * The table name and column array go to DatabaseTable, which holds them; this class adds only the
 * static SQL and the index list.
 */
public class DomainStatisticTableDefinition extends DatabaseTable {

    /**
     * Enumeration for bond mode.
     */
    public enum BondMode {
        /**
         * Declared in a fixed order, so the ordinals 0 to 3 shift if entries are inserted or
         * reordered.
         */
        WIFI_BONDING_DISABLED, WIFI_BONDING_ENABLED, DOUBLETAPPED_CELLULAR, LOADBALANCED_CELLULAR
    };

    /**
     * Each aggregate is aliased back to its own column name, so result columns can be read under
     * the same names the table uses. domain is the group key, three byte counters are summed, and
     * update_date takes the newest value. The sums run over every row of a domain, whatever its
     * connection type, operating mode or other columns.
     */
    public static final String[] selectColumns = { "domain",
            "sum(bytes_out_total) as bytes_out_total",
            "sum(bytes_in_total) as bytes_in_total",
            "sum(bytes_out_from_cache) as bytes_out_from_cache",
            "max(update_date) as update_date" };

    /**
     * Assigned once by the static initializer below and fixed from then on.
     */
    public static final String aggregateQuery;

    static {

        StringBuilder query = new StringBuilder("SELECT ");
        // This yields "SELECT domain, sum(bytes_out_total) as bytes_out_total, sum(bytes_in_total)
        // as bytes_in_total, sum(bytes_out_from_cache) as bytes_out_from_cache, max(update_date)
        // as update_date FROM domain_statistic GROUP BY domain ORDER BY SUM(bytes_in_cachable)
        // desc LIMIT ?", which returns one row per domain.
        query.append(StringUtils.join(selectColumns, ", ")).append(" FROM ")
                .append("domain_statistic").append(" GROUP BY ").append("domain")
                .append(" ORDER BY SUM(").append("bytes_in_cachable").append(") desc LIMIT ?");

        // Rows are ranked by the summed bytes_in_cachable, a column absent from the select list,
        // largest first. The single placeholder is the row limit, and the caller must bind exactly
        // one value. Binding 5 gives at most 5 domains, or fewer when the table holds fewer
        // distinct domains.
        aggregateQuery = query.toString();
    }

    // Indexes on columns
    public static final String[] indexStatements = new String[] {
            "create index idx_domain_statistic_domain on domain_statistic(domain)",
            "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)",
            "create index idx_domain_statistic_update_date on domain_statistic(update_date)" };

    /**
     * Builds the full domain_statistic schema. _id is an autoincrement primary key, and each other
     * column carries the constraint string "null" or "not null". Only thirteen columns accept
     * null: stat_source, stat_source_name, connection_type, server_region_host,
     * responses_chunked_processed, bytes_in_from_network_chunked_processed and its last_post twin,
     * last_post_responses_chunked_processed, video_throttle_rate, active_network,
     * doubletap_winners, last_post_doubletap_winners and signal_level. Every other column needs a
     * value on insert, so any new not null column must also be filled by whatever writes rows.
     */
    public DomainStatisticTableDefinition() {
        // Most counters come in pairs, a running value and a last_post_ twin. In the statistics
        // block every counter has a twin except video_throttle_rate. The compression, encryption,
        // throttling, forwarding, doubletap and load-balancing groups pair most of their counters
        // the same way. The granularity columns near the top have no twins. Keep new counters and
        // their twins together when extending a group.
        super("domain_statistic", new ColumnDefinition[] {
                // base table properties
                new ColumnDefinition("_id", DataType.INTEGER,
                        "primary key autoincrement"),

                // granularity
                new ColumnDefinition("domain", DataType.TEXT, "not null"),
                new ColumnDefinition("stat_source", DataType.TEXT,
                        "null"),
                new ColumnDefinition("stat_source_name", DataType.TEXT,
                        "null"),
                new ColumnDefinition("connection_type", DataType.INTEGER,
                        "null"),
                new ColumnDefinition("connection_sub_type",
                        DataType.TEXT, "not null"),
                new ColumnDefinition("is_tunnelled", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("operating_mode", DataType.TEXT,
                        "not null"),
                new ColumnDefinition("is_domain_cached",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("optimization_level",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("server_region_host",
                        DataType.TEXT, "null"),
                new ColumnDefinition("server_region_port",
                        DataType.INTEGER, "not null"),

                // statistics
                new ColumnDefinition("bytes_in_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in_cachable",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out_cachable",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("requests_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("requests_cachable",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("responses_chunked_processed",
                        DataType.INTEGER, "null"),
                new ColumnDefinition(
                        "bytes_in_from_network_chunked_processed",
                        DataType.INTEGER, "null"),
                new ColumnDefinition("open_connections_count",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("open_connections_duration",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("requests_served_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("duration_millis", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("duration_millis_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("video_throttle_rate",
                        DataType.INTEGER, "null"),

                // Last-posted statistics
                new ColumnDefinition("last_post_bytes_in_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_in_cachable",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_out_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_out_cachable",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_out_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_in_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_requests_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_requests_cachable",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_responses_chunked_processed",
                        DataType.INTEGER, "null"),
                new ColumnDefinition(
                        "last_post_bytes_in_from_network_chunked_processed",
                        DataType.INTEGER, "null"),
                new ColumnDefinition("last_post_open_connections_count",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_open_connections_duration",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_requests_served_from_cache",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_duration_millis",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_duration_millis_from_cache",
                        DataType.INTEGER, "not null"),

                // miscellaneous
                new ColumnDefinition("create_date", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("update_date", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("post_to_mmc_date",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("attempt_post_to_mmc_date",
                        DataType.INTEGER, "not null"),

                // Compression statistics
                new ColumnDefinition(
                        "original_content_length_from_network",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "compressed_content_length_from_network",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("compressed_requests_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "compressed_requests_larger_than_original",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_original_content_length_from_network",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_compressed_content_length_from_network",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_compressed_requests_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_compressed_requests_larger_than_original",
                        DataType.INTEGER, "not null"),

                // encrypted and non-encrypted traffic
                new ColumnDefinition("bytes_out_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out_non_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in_non_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_out_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_in_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_out_non_encrypted",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_bytes_in_non_encrypted",
                        DataType.INTEGER, "not null"),

                new ColumnDefinition("requests_throttled",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("video_savings", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("last_post_requests_throttled",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_video_savings",
                        DataType.INTEGER, "not null"),

                new ColumnDefinition("protection_level",
                        DataType.INTEGER, "not null"),

                new ColumnDefinition("forwarded_requests_total",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_forwarded_requests_total",
                        DataType.INTEGER, "not null"),

                new ColumnDefinition("network_access_point_id",
                        DataType.INTEGER, "not null"),

                // doubletapping
                new ColumnDefinition("doubletapped_connections",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition(
                        "last_post_doubletapped_connections",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("active_network", DataType.INTEGER,
                        "null"),
                new ColumnDefinition("doubletap_winners",
                        DataType.INTEGER, "null"),
                new ColumnDefinition("last_post_doubletap_winners",
                        DataType.INTEGER, "null"),
                new ColumnDefinition("signal_level", DataType.INTEGER,
                        "null"),

                // load balancing
                new ColumnDefinition("bond_mode", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("lb_threshold_diff",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_lb_threshold_diff",
                        DataType.INTEGER, "not null"),

                // connections
                new ColumnDefinition("connections", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("last_post_connections",
                        DataType.INTEGER, "not null"),
                new ColumnDefinition("dt_switches", DataType.INTEGER,
                        "not null"),
                new ColumnDefinition("last_post_dt_switches",
                        DataType.INTEGER, "not null"), });
    }

    /**
     * Passes the name and columns straight to DatabaseTable. getIndexes is not overridden per
     * instance, so it still returns the statements that name domain_statistic and its columns.
     */
    public DomainStatisticTableDefinition(String tableName, ColumnDefinition[] columns) {
        super(tableName, columns);
    }

    @Override
    public String[] getIndexes() {
        // Returns the same array on every call. The index on domain serves the GROUP BY of
        // aggregateQuery, and update_date and requests_cachable each get their own index.
        return indexStatements;
    }

}

/*
 * Declares the domain_statistic table for the DatabaseTable base. The no-argument constructor
 * pairs that name with the column array from getColumns, while a second constructor accepts any
 * name and column set. getIndexes returns three single-column index statements, and summaryQuery
 * is a ready SQL string that rolls rows up per domain. A nested BondingMode enum lists four modes
 * and has a helper that returns them as an array.
 */
package app.database.tables;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.ColumnType;
import com.velledex.common.database.tables.DatabaseTable;

/**
 * Holds no state of its own beyond what it passes to the base; all schema data lives in static
 * members shared by every instance.
 */
public class DomainStatisticTable extends DatabaseTable {

  /**
   * getIndexes returns these same statements whatever name the instance was built with, and they
   * always target domain_statistic.
   */
  public static final String[] indexes = new String[] {
      "create index idx_domain_statistic_domain on domain_statistic(domain)",
      "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)",
      "create index idx_domain_statistic_update_date on domain_statistic(update_date)"
  };
  
  /**
   * Select list for summaryQuery: domain is the grouping key, three byte counters are summed
   * across that domain's rows, and update_date takes the latest value. Each alias repeats the
   * source column name, so a reader of the result can look columns up by the table's own names.
   */
  public static final String[] summaryColumns = new String[] {
	      "domain",
	      "sum(bytes_out_total) as bytes_out_total",
	      "sum(bytes_in_total) as bytes_in_total",
	      "sum(bytes_out_from_cache) as bytes_out_from_cache",
	      "max(update_date) as update_date"
	    };
  
  /**
   * Joins the select list with commas and groups by domain, so the result holds one row per
   * distinct domain. Rows are ranked by total bytes_in_cachable, largest first, even though that
   * sum is not returned. The single ? must be bound to the maximum row count before running.
   * Example: two rows for one domain with bytes_out_total 100 and 50 and update_date 10 and 20
   * collapse into one row with bytes_out_total 150 and update_date 20.
   */
  public static final String summaryQuery = 
	  "SELECT " + StringUtils.join(summaryColumns, ", ") +
	  " FROM domain_statistic GROUP BY domain ORDER BY SUM(bytes_in_cachable) desc LIMIT ?";

  /**
   * Lets a caller reuse this class for a table with another name or column array. Nothing here
   * checks that those columns match summaryQuery or the index statements.
   */
  public DomainStatisticTable(String tableName, ColumnDefinition[] columns) {
    super(tableName, columns);
  }
  
  /**
   * Returns a freshly built array on every call. Many counters, such as bytes_in_total,
   * requests_total and doubletap_winners, have a last_post_ twin with the same type and
   * nullability; dns_lookups has none. Columns marked null, such as stat_source,
   * server_region_host, video_throttle_rate and signal_level, may be left out on insert. Every
   * other column except _id is declared not null, so an insert must supply it. Dates such as
   * create_date and update_date are INTEGER, so they are stored as numbers.
   */
  public static ColumnDefinition[] getColumns() {
    return new ColumnDefinition[] {
            new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
            new ColumnDefinition("domain", ColumnType.TEXT, "not null"),
            new ColumnDefinition("stat_source", ColumnType.TEXT, "null"),
            new ColumnDefinition("stat_source_name", ColumnType.TEXT, "null"),
            new ColumnDefinition("connection_type", ColumnType.INTEGER, "null"),
            new ColumnDefinition("connection_sub_type", ColumnType.TEXT, "not null"),
            new ColumnDefinition("is_tunnelled", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("operating_mode", ColumnType.TEXT, "not null"),
            new ColumnDefinition("is_domain_cached", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("optimization_level", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("server_region_host", ColumnType.TEXT, "null"),
            new ColumnDefinition("server_region_port", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_in_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_in_cachable", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_out_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_out_cachable", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_out_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_in_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("requests_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("requests_blocked", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("requests_cachable", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("responses_chunked_processed", ColumnType.INTEGER, "null"),
            new ColumnDefinition("bytes_in_from_network_chunked_processed", ColumnType.INTEGER, "null"),
            new ColumnDefinition("open_connections_count", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("open_connections_duration", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("requests_served_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("duration_millis", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("duration_millis_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("video_throttle_rate", ColumnType.INTEGER, "null"),
            new ColumnDefinition("last_post_bytes_in_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_in_cachable", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_out_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_out_cachable", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_out_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_in_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_requests_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_requests_cachable", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_responses_chunked_processed", ColumnType.INTEGER, "null"),
            new ColumnDefinition("last_post_bytes_in_from_network_chunked_processed", ColumnType.INTEGER, "null"),
            new ColumnDefinition("last_post_open_connections_count", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_open_connections_duration", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_requests_served_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_duration_millis", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_duration_millis_from_cache", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("create_date", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("update_date", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("post_to_mmc_date", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("attempt_post_to_mmc_date", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("original_content_length_from_network", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("compressed_content_length_from_network", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("compressed_requests_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("compressed_requests_larger_than_original", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_original_content_length_from_network", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_compressed_content_length_from_network", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_compressed_requests_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_compressed_requests_larger_than_original", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_out_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_in_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_out_non_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("bytes_in_non_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_out_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_in_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_out_non_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_bytes_in_non_encrypted", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("requests_throttled", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("video_savings", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_requests_throttled", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_video_savings", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("protection_level", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("forwarded_requests_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_forwarded_requests_total", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("network_access_point_id", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("doubletapped_connections", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_doubletapped_connections", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("active_network", ColumnType.INTEGER, "null"),
            new ColumnDefinition("doubletap_winners", ColumnType.INTEGER, "null"),
            new ColumnDefinition("last_post_doubletap_winners", ColumnType.INTEGER, "null"),
            new ColumnDefinition("signal_level", ColumnType.INTEGER, "null"),
            new ColumnDefinition("bond_mode", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("lb_threshold_diff", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_lb_threshold_diff", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("connections", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_connections", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("dt_switches", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_dt_switches", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("last_post_requests_blocked", ColumnType.INTEGER, "not null"),
            new ColumnDefinition("dns_lookups", ColumnType.INTEGER, "not null")
    };
    }
    
    /**
     * Returns the shared static array itself rather than a copy.
     */
    @Override
    public String[] getIndexes() {
      return indexes;
    }

  /**
   * Builds the standard table under the fixed name domain_statistic with the full column list,
   * which is the table that summaryQuery and the index statements refer to.
   */
  public DomainStatisticTable() {
    super("domain_statistic", getColumns());
  }

    /**
     * Ordinals run 0 to 3 in declaration order, from WIFI_BONDING_DISABLED to
     * LOADBALANCED_CELLULAR.
     */
    public enum BondingMode {
        WIFI_BONDING_DISABLED,
        WIFI_BONDING_ENABLED,
        DOUBLETAPPED_CELLULAR,
        LOADBALANCED_CELLULAR;

        /**
         * Builds a new array on each call, holding the four constants in declaration order, so
         * index i holds the constant whose ordinal is i. A caller may change the returned array
         * without affecting other callers.
         */
        public static BondingMode[] getAll() {
            return new BondingMode[] {
                    WIFI_BONDING_DISABLED,
                    WIFI_BONDING_ENABLED,
                    DOUBLETAPPED_CELLULAR,
                    LOADBALANCED_CELLULAR
            };
        }
    }

}

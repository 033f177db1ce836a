/*
 * Defines the schema of the user_statistics table as a fixed set of 30 column definitions plus six
 * index statements, and hands both to the DomainStatisticTable superclass. The no-argument
 * constructor passes the name "user_statistics" and the array built by getColumns to the
 * superclass constructor. getIndexes returns the static index statements, whose text names
 * user_statistics and six of the defined columns. Most columns are INTEGER and "not null"; only
 * referer_domain, stat_source and server_region_host are TEXT. server_region_host, connection_type
 * and video_throttle_rate are the only columns declared "null".
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.ColumnType;

public class UserStatisticsTable extends DomainStatisticTable {

    /**
     * Each statement names a column defined in getColumns, so renaming or removing one of those
     * columns means editing the matching string here as well.
     */
    public static final String[] indexStatements = new String[]{
        "create index idx_user_statistics_referer_domain on user_statistics(referer_domain)",
        "create index idx_user_statistics_create_date on user_statistics(create_date)",
        "create index id_xuser_statistics_bytes_in_encrypted on user_statistics(bytes_in_encrypted)",
        "create index id_xuser_statistics_bytes_out_encrypted on user_statistics(bytes_out_encrypted)",
        "create index id_xuser_statistics_bytes_in_non_encrypted on user_statistics(bytes_in_non_encrypted)",
        "create index id_xuser_statistics_bytes_out_non_encrypted on user_statistics(bytes_out_non_encrypted)"
    };

    /**
     * getColumns is static because a constructor's arguments to super may not call instance
     * methods before the superclass is constructed.
     */
    public UserStatisticsTable() {
        super("user_statistics", getColumns());
    }

    /**
     * Builds each definition as a local variable, then places them into a fixed array by position,
     * so the array order follows the assignments below rather than the declaration order.
     */
    public static ColumnDefinition[] getColumns() {
        // The length must equal the number of assignments below: adding a column without raising
        // it throws ArrayIndexOutOfBoundsException, and raising it without assigning leaves a null
        // entry in the array.
        ColumnDefinition[] columns = new ColumnDefinition[30];


        // The constraint string is passed through as given, so this column is the table's
        // autoincrementing primary key.
        ColumnDefinition id = new ColumnDefinition("_id",
                ColumnType.INTEGER,
                "primary key autoincrement");

        ColumnDefinition refererDomain = new ColumnDefinition("referer_domain",
                ColumnType.TEXT,
                "not null");

        ColumnDefinition statSource = new ColumnDefinition("stat_source",
                ColumnType.TEXT,
                "not null");

        ColumnDefinition optimizationLevel = new ColumnDefinition("optimization_level",
                ColumnType.INTEGER,
                "not null");

        // Declared "null", unlike its companion server_region_port, so rows may be stored without
        // a host while the port is still required.
        ColumnDefinition serverRegionHost = new ColumnDefinition("server_region_host",
                ColumnType.TEXT,
                "null");

        ColumnDefinition serverRegionPort = new ColumnDefinition("server_region_port",
                ColumnType.INTEGER,
                "not null");

        ColumnDefinition bytesFromCacheTotal = new ColumnDefinition("bytes_from_cache_total",
                ColumnType.INTEGER,
                "not null");

        ColumnDefinition bytesTotal = new ColumnDefinition("bytes_total",
                ColumnType.INTEGER,
                "not null");

        ColumnDefinition cachedRequestTime = new ColumnDefinition("cached_request_time",
                ColumnType.INTEGER,
                "not null");

        ColumnDefinition nonCachedRequestTime = new ColumnDefinition("non_cached_request_time",
                ColumnType.INTEGER,
                "not null");

        // One of the three nullable columns; connection_type may be absent on a row, while
        // create_date below must always be set.
        ColumnDefinition connectionType = new ColumnDefinition("connection_type",
                ColumnType.INTEGER,
                "null");

        ColumnDefinition createDate = new ColumnDefinition("create_date",
                ColumnType.INTEGER,
                "not null");


        ColumnDefinition origContentLenFromNet = new ColumnDefinition("original_content_length_from_network",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition compressedContentLenFromNet = new ColumnDefinition("compressed_content_length_from_network",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition bytesOutEncrypted = new ColumnDefinition("bytes_out_encrypted",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition bytesInEncrypted = new ColumnDefinition("bytes_in_encrypted",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition bytesOutNonEncrypted = new ColumnDefinition("bytes_out_non_encrypted",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition bytesInNonEncrypted = new ColumnDefinition("bytes_in_non_encrypted",
                
                    ColumnType.INTEGER, 
                    "not null");


        ColumnDefinition requestsThrottled = new ColumnDefinition("requests_throttled",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition videoSavings = new ColumnDefinition("video_savings",
                
                    ColumnType.INTEGER, 
                    "not null");

        // Nullable, unlike video_savings above, so a row can record savings without a throttle
        // rate.
        ColumnDefinition videoThrottleRate = new ColumnDefinition("video_throttle_rate",
                
                    ColumnType.INTEGER, 
                    "null");
        
        ColumnDefinition protectionLevel = new ColumnDefinition("protection_level",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition requestsTotal = new ColumnDefinition("requests_total",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition requestsBlocked = new ColumnDefinition("requests_blocked",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition securedWifiSessionCount = new ColumnDefinition("secured_wifi_session_count",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition unsecuredWifiSessionCount = new ColumnDefinition("unsecured_wifi_session_count",
                
                    ColumnType.INTEGER, 
                    "not null");

        ColumnDefinition activeNetwork = new ColumnDefinition("active_network",
                
                    ColumnType.INTEGER,
                    "not null");


        ColumnDefinition doubletap_winners = new ColumnDefinition("doubletap_winners",
                
                    ColumnType.INTEGER,
                    "not null");

        ColumnDefinition dns_lookups = new ColumnDefinition("dns_lookups",
                
                    ColumnType.INTEGER,
                    "not null");

        ColumnDefinition bond_mode = new ColumnDefinition("bond_mode",
                
                    ColumnType.INTEGER,
                    "not null");

        // Slots 0 to 29 cover every position of the 30-element array exactly once; the blank lines
        // only group the assignments and do not change any index.
        columns[0] = id;
        columns[1] = refererDomain;
        columns[2] = statSource;
        columns[3] = optimizationLevel;
        columns[4] = serverRegionHost;
        columns[5] = serverRegionPort;
        columns[6] = bytesFromCacheTotal;
        columns[7] = bytesTotal;
        columns[8] = cachedRequestTime;
        columns[9] = nonCachedRequestTime;
        columns[10] = connectionType;
        columns[11] = createDate;
        columns[12] = origContentLenFromNet;
        columns[13] = compressedContentLenFromNet;
        columns[14] = bytesOutEncrypted;
        columns[15] = bytesInEncrypted;
        columns[16] = bytesOutNonEncrypted;
        columns[17] = bytesInNonEncrypted;

        columns[18] = requestsThrottled;
        columns[19] = videoSavings;
        columns[20] = videoThrottleRate;
        columns[21] = protectionLevel;
        columns[22] = requestsTotal;
        columns[23] = requestsBlocked;
        columns[24] = securedWifiSessionCount;
        columns[25] = unsecuredWifiSessionCount;
        columns[26] = activeNetwork;

        columns[27] = doubletap_winners;
        columns[28] = dns_lookups;
        columns[29] = bond_mode;        

        return columns;
    }

    /**
     * Returns the shared static array itself, not a copy, so every instance hands out the same six
     * statements.
     */
    @Override
    public String[] getIndexes() {
        return indexStatements;
    }

    /**
     * Accepts any table name and column set, but getIndexes still returns statements that target
     * user_statistics and its columns.
     */
    public UserStatisticsTable(String tableName, ColumnDefinition[] columns) {
        super(tableName, columns);
    }
}

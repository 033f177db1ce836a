/*
 * Defines the monthly_statistics table: a static method builds 30 column definitions, and the
 * constructor passes them with the table name to UserStatisticsTable. The columns hold traffic,
 * request, timing, encryption and Wi-Fi session figures. All of them are INTEGER except
 * referer_domain, stat_source and server_region_host. It also overrides getIndexes to return null.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

public class MonthlyStatisticsTable extends UserStatisticsTable
{
	public MonthlyStatisticsTable()
	{
		// getColumns is static, so it can run inside the argument to super before the instance is
		// built.
		super("monthly_statistics", getColumns());
	}
	
	public static ColumnDefinition[] getColumns()
	{
		// Length 30 matches indexes 0 to 29 below, so adding a column means raising it; otherwise
		// the extra assignment throws ArrayIndexOutOfBoundsException.
		ColumnDefinition[] daily = new ColumnDefinition[30]; 
		
		daily[0] = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		daily[1] = new ColumnDefinition("referer_domain", DataType.TEXT, "not null");
		daily[2] = new ColumnDefinition("stat_source", DataType.TEXT, "not null");
		daily[3] = new ColumnDefinition("optimization_level", DataType.INTEGER, "not null");
		// Only server_region_host, connection_type and video_throttle_rate are nullable. Every
		// other column, including server_region_port, needs a value in every row.
		daily[4] = new ColumnDefinition("server_region_host", DataType.TEXT, "null");
		daily[5] = new ColumnDefinition("server_region_port", DataType.INTEGER, "not null");
		daily[6] = new ColumnDefinition("bytes_from_cache_total", DataType.INTEGER, "not null");
		daily[7] = new ColumnDefinition("bytes_total", DataType.INTEGER, "not null");
		daily[8] = new ColumnDefinition("cached_request_time", DataType.INTEGER, "not null");
		daily[9] = new ColumnDefinition("non_cached_request_time", DataType.INTEGER, "not null");
		daily[10] = new ColumnDefinition("connection_type", DataType.INTEGER, "null");
		// create_date is an INTEGER column, so the date is stored as a number rather than as text.
		daily[11] = new ColumnDefinition("create_date", DataType.INTEGER, "not null");
		daily[12] = new ColumnDefinition("original_content_length_from_network", DataType.INTEGER, "not null");
		daily[13] = new ColumnDefinition("compressed_content_length_from_network", DataType.INTEGER, "not null");
		daily[14] = new ColumnDefinition("bytes_out_encrypted", DataType.INTEGER, "not null");
		daily[15] = new ColumnDefinition("bytes_in_encrypted", DataType.INTEGER, "not null");
		daily[16] = new ColumnDefinition("bytes_out_non_encrypted", DataType.INTEGER, "not null");
		daily[17] = new ColumnDefinition("bytes_in_non_encrypted", DataType.INTEGER, "not null");
		daily[18] = new ColumnDefinition("requests_throttled", DataType.INTEGER, "not null");
		daily[19] = new ColumnDefinition("video_savings", DataType.INTEGER, "not null");
		daily[20] = new ColumnDefinition("video_throttle_rate", DataType.INTEGER, "null");
		daily[21] = new ColumnDefinition("protection_level", DataType.INTEGER, "not null");
		daily[22] = new ColumnDefinition("requests_total", DataType.INTEGER, "not null");
		daily[23] = new ColumnDefinition("requests_blocked", DataType.INTEGER, "not null");
		daily[24] = new ColumnDefinition("secured_wifi_session_count", DataType.INTEGER, "not null");
		daily[25] = new ColumnDefinition("unsecured_wifi_session_count", DataType.INTEGER, "not null");
		daily[26] = new ColumnDefinition("active_network", DataType.INTEGER, "not null");
		daily[27] = new ColumnDefinition("doubletap_winners", DataType.INTEGER, "not null");
		daily[28] = new ColumnDefinition("dns_lookups", DataType.INTEGER, "not null");
		daily[29] = new ColumnDefinition("bond_mode", DataType.INTEGER, "not null");
		
		return daily;
	}

	/**
	 * Returns null rather than an empty array, so a caller of getIndexes on this table receives
	 * null and has to handle it.
	 */
	@Override
	public String[] getIndexes()
	{
		return null;
	}

}

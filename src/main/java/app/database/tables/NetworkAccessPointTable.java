/*
 * Defines the network_access_point table with 11 columns and publishes one index statement for it.
 * The constructor passes the table name and the statically built column array to DatabaseTable.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class NetworkAccessPointTable extends DatabaseTable
{
	
	/**
	 * The single statement indexes the three not-null identifying columns together, in the order
	 * ap_type, network_access_point_id, network_id.
	 */
	public static final String[] indexes = new String[] {
		"create index idx_network_access_point_uniq on network_access_point(ap_type,network_access_point_id,network_id)"
	};
	
	public static ColumnDefinition[] createColumns()
	{
		ColumnDefinition[] columns = new ColumnDefinition[11];
		
		columns[0] = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		columns[1] = new ColumnDefinition("ap_type", DataType.TEXT, "not null");
		columns[2] = new ColumnDefinition("network_access_point_id", DataType.TEXT, "not null");
		columns[3] = new ColumnDefinition("network_id", DataType.TEXT, "not null");
		columns[4] = new ColumnDefinition("cell_type", DataType.TEXT, "null");
		// Latitude and longitude are REAL and nullable, so a row can be stored without a position.
		columns[5] = new ColumnDefinition("latitude", DataType.REAL, "null");
		columns[6] = new ColumnDefinition("longitude", DataType.REAL, "null");
		columns[7] = new ColumnDefinition("more_info_client", DataType.TEXT, "null");
		// posted_to_mmc and attempt_post_to_mmc_date are INTEGER and not null, so every new row
		// must give both a value.
		columns[8] = new ColumnDefinition("posted_to_mmc", DataType.INTEGER, "not null");
		columns[9] = new ColumnDefinition("attempt_post_to_mmc_date", DataType.INTEGER, "not null");
		columns[10] = new ColumnDefinition("create_date", DataType.INTEGER, "not null");
		
		return columns;
	}
	
	public NetworkAccessPointTable()
	{
		super("network_access_point", createColumns());
	}

}

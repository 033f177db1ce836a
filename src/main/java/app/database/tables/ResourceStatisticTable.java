/*
 * Defines the resource_statistic table, five single-column index statements, and a ready-made
 * query that selects every column ordered by domain. The shared columnNames array feeds both the
 * query and createColumns, so renaming an entry changes both. The two place domain and
 * resource_name in different orders.
 */
package app.database.tables;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class ResourceStatisticTable extends DatabaseTable
{
	public static final String indexes[] = {
		"create index idx_resource_statistic_domain on resource_statistic(domain)",
		"create index idx_resource_statistic_resource_name on resource_statistic(resource_name)",
		"create index idx_resource_statistic_requests on resource_statistic(requests)",
		"create index idx_resource_statistic_bytes_out on resource_statistic(bytes_out)",
		"create index idx_resource_statistic_last_request_date on resource_statistic(last_request_date)"
	};
	  
	public static final String[] columnNames = new String[]
	{
		"_id", "domain", "resource_name", "requests", "bytes_in", "bytes_out", "last_request_date"
	};
	
	/**
	 * Built once when the class loads by joining columnNames with ", ". The query therefore
	 * returns columns in columnNames order: _id, domain, resource_name, requests, bytes_in,
	 * bytes_out, last_request_date.
	 */
	public static final String selectAllQuery =  "SELECT " + StringUtils.join(columnNames, ", ") + " FROM resource_statistic ORDER BY domain";
	  
	
	private static ColumnDefinition[] createColumns()
	{
		ColumnDefinition[] columns = new ColumnDefinition[7];

		columns[0] = new ColumnDefinition(columnNames[0], DataType.INTEGER, "primary key autoincrement");
		// Index 1 takes columnNames[2] and index 2 takes columnNames[1]. The definitions therefore
		// list resource_name before domain, the reverse of columnNames and of selectAllQuery.
		columns[1] = new ColumnDefinition(columnNames[2], DataType.TEXT, "not null");
		columns[2] = new ColumnDefinition(columnNames[1], DataType.TEXT, "not null");
		columns[3] = new ColumnDefinition(columnNames[3], DataType.INTEGER, "not null");
		columns[4] = new ColumnDefinition(columnNames[4], DataType.INTEGER, "not null");
		columns[5] = new ColumnDefinition(columnNames[5], DataType.INTEGER, "not null");
		columns[6] = new ColumnDefinition(columnNames[6], DataType.INTEGER, "not null");
		
		return columns;
	}
	
	public ResourceStatisticTable()
	{
		super("resource_statistic", createColumns());
	}

}

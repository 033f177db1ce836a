/*
 * Defines a two-column table that tracks the remaining server quota. It supplies one
 * initialization statement that inserts a row with quota_remaining set to 0.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class ServerQuotaTable extends DatabaseTable
{
	/**
	 * The insert names server_quota_tracking directly, so it targets that table even when the
	 * second constructor is given another name.
	 */
	public static final String[] initializations = new String[] { "insert into server_quota_tracking (quota_remaining) values (0)" };
	
	public ServerQuotaTable()
	{
		this("server_quota_tracking", createColumns());
	}
	
	/**
	 * Lets a caller choose the table name and columns. The no-argument constructor delegates here
	 * with the default name and createColumns().
	 */
	public ServerQuotaTable(String quotaTrackingTableName, ColumnDefinition[] columns) {
		super(quotaTrackingTableName, columns);
	}

	public static ColumnDefinition[] createColumns()
	{
		ColumnDefinition[] columns = new ColumnDefinition[2];
		columns[0] = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		columns[1] = new ColumnDefinition("quota_remaining", DataType.INTEGER, "not null");
		return columns;
	}
	
    /**
     * Provides an array of SQL statements that should be used to initialize any required values for the table.
     */
    @Override
    public String[] getInitializations()
    {
    	return initializations;
    }
}

/*
 * Defines nvpair_sql, a name-value table with three columns. Its key column, prefs_key, is the
 * primary key, and there is no _id column.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class NvPairTable extends DatabaseTable
{
	public static ColumnDefinition[] createColumns()
	{
		ColumnDefinition[] columns = new ColumnDefinition[3]; 
		
		columns[0] = new ColumnDefinition("prefs_key", DataType.TEXT, "primary key not null");
		// Both value columns are not null, so each row must carry both a number and a string.
		columns[1] = new ColumnDefinition("long_value", DataType.INTEGER, "not null");
		columns[2] = new ColumnDefinition("string_value", DataType.TEXT, "not null");
		
		return columns;
	}
	
	public NvPairTable()
	{
		super("nvpair_sql", createColumns());
	}
}

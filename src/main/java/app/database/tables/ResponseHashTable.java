/*
 * Defines the response_hash table, whose _id values are what response_hash_request.hash_id refers
 * to. It exposes one composite index through getIndexes.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

public class ResponseHashTable extends DatabaseTable
{
	/**
	 * The index covers account_uid, response_hash and response_size in that order: every column of
	 * the table except _id, and all of them not null.
	 */
	public static final String indexes[] = { "create index idx_response_hash_account_uid_response_hash_response_size on response_hash(account_uid,response_hash,response_size)" };
	
	public ResponseHashTable()
	{
		super("response_hash", createColumns());
	}
	
	public static ColumnDefinition[] createColumns()
	{
		ColumnDefinition[] responseHashColumns = new ColumnDefinition[4];
		
		responseHashColumns[0] = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		responseHashColumns[1] = new ColumnDefinition("account_uid", DataType.INTEGER, "not null");
		responseHashColumns[2] = new ColumnDefinition("response_hash", DataType.TEXT, "not null");
		responseHashColumns[3] = new ColumnDefinition("response_size", DataType.INTEGER, "not null");
		
		return responseHashColumns;
	}
	
    /**
     * Provides an array of SQL statements that should be used to create any and all necessary indexes for the table.
     */
    @Override
    public String[] getIndexes()
    {
    	// Returns the static array itself, not a copy, so a caller that writes into it changes the
    	// statements for every later call.
    	return indexes;
    }
	
}

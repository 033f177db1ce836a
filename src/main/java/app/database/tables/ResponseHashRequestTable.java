/*
 * Defines the response_hash_request table, which ties a request URL and its headers to a
 * response_hash row through hash_id. It also provides one index over those three columns.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;
import com.velledex.common.database.tables.ForeignKeyColumnDefinition;

public class ResponseHashRequestTable extends DatabaseTable
{
	public static final String indexes[] = { "create index idx_response_hash_request_request_url_request_headers_hash_id on response_hash_request(request_url,request_headers,hash_id)" };
	
	public ResponseHashRequestTable()
	{
		super("response_hash_request", createColumns());
	}
	
	public static ColumnDefinition[] createColumns()
	{
		ColumnDefinition[] responseHashRequestColumns = new ColumnDefinition[5];
		
		responseHashRequestColumns[0] = new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement");
		responseHashRequestColumns[1] = new ColumnDefinition("request_url", DataType.TEXT, "not null");
		responseHashRequestColumns[2] = new ColumnDefinition("request_headers", DataType.TEXT, "not null");
		// hash_id gets a Java null as its constraint, not the text "null" or "not null" used
		// elsewhere.
		responseHashRequestColumns[3] = new ColumnDefinition("hash_id", DataType.INTEGER, null);
		// The fifth entry is a ForeignKeyColumnDefinition naming hash_id, the response_hash table
		// and its _id column, which ResponseHashTable defines as its autoincrement primary key.
		responseHashRequestColumns[4] = new ForeignKeyColumnDefinition("hash_id", "response_hash", "_id");
		
		
		return responseHashRequestColumns;
	}
	
}

/*
 * Describes the DataUsage database, stored in datausage.db at schema version 62, as a fixed array
 * of table definitions handed to AbstractDatabaseSource, and carries older databases forward to
 * that version. upgrade wraps every migration in one DatabaseTask given to db.runTask. A database
 * older than version 2 is dropped and rebuilt from the array. Any other database runs, in
 * ascending order, each block whose number is above its old version, so a database at version 40
 * applies every step from 41 up to 62. Most column additions go through
 * executeIgnoringDuplicateColumn, and most table creations catch "already exists", so repeating
 * those statements logs a warning instead of failing. The version 3 step walks resource_statistic
 * and rewrites each name through updateResourceNameRow and normalizeResourceName, and an exception
 * that escapes any step is rethrown unchecked, ending the upgrade at that point.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.agent.messaging.model.ProductForClient;

import app.core.DateUtils;
import app.core.StringUtils2;
import app.database.tables.DailyDomainStatisticTable;
import app.database.tables.DomainStatisticTable;
import app.database.tables.LicenseTable;
import app.database.tables.MonthlyStatisticsTable;
import app.database.tables.NetworkAccessPointTable;
import app.database.tables.NvPairTable;
import app.database.tables.ProductsTable;
import app.database.tables.ResourceStatisticTable;
import app.database.tables.ResponseHashRequestTable;
import app.database.tables.ResponseHashTable;
import app.database.tables.ServerQuotaTable;
import app.database.tables.UserStatisticsTable;
import app.database.tables.WifiDeadZonesTable;
import app.database.tables.WifiSessionCountTable;
import app.netstats.ConnectionStatsView;
import app.netstats.RequestCounters;
import datasources.DatabaseTask;
import database.ContentValues2;
import database.CursorCallback;
import database.DataSource;
import database.RowCursor;

import com.velledex.common.database.tables.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance fields: the schema comes from the static tables array and the migrations live
 * in upgrade, which needs an instance only to reach inherited helpers such as createTables and
 * createTable.
 */
public class DataUsageDatabaseDefinition extends AbstractDatabaseSource
{
	/**
	 * Full list of tables for a fresh database. The constructor passes it to the base class, and
	 * the version 2 step walks it through getTables to drop each table before createTables runs. A
	 * new table must be added here and also get its own create step in upgrade, or databases that
	 * are upgraded rather than built fresh will lack it.
	 */
	public static final DatabaseTable[] tables = 	{
												new DomainStatisticTable(),
												new ResourceStatisticTable(),
												new DailyDomainStatisticTable(),
												new ResponseHashTable(),
												new ResponseHashRequestTable(),
												new UserStatisticsTable(),
												new MonthlyStatisticsTable(),
												new ProductsTable(),
												new LicenseTable(),
												new WifiSessionCountTable(),
												new ServerQuotaTable(),
												new NetworkAccessPointTable(),
												new NvPairTable(),
												new WifiDeadZonesTable()
											    };

	public DataUsageDatabaseDefinition()
	{
		// The last upgrade block tests oldVersion < 62, matching the version given here. A new
		// migration step needs a higher number here and a matching block at the end of upgrade,
		// placed after every step it depends on.
		super("DataUsage", "datausage.db", 62, tables);
	}

	public static DatabaseTable[] getTables()
	{
		// Returns the shared static array itself, not a copy.
		return tables;
	}
	
	/**
	 * Static bridge used by the version 3 cursor callback. It passes the explicit definition on to
	 * updateResourceNameRow and lets that method's SQLException reach the callback.
	 */
	public static void updateResourceName(final DataUsageDatabaseDefinition definition, DataSource db, long id, String resourceName) throws SQLException 
	{
		definition.updateResourceNameRow(db, id, resourceName);
	}

	/**
	 * Static bridge for the column-adding steps in upgrade, which pass
	 * DataUsageDatabaseDefinition.this. Like the method it wraps, it never lets an SQLException
	 * out.
	 */
	public static void executeAddColumnStatement(final DataUsageDatabaseDefinition definition, DataSource db, String statement)
	{
		definition.executeIgnoringDuplicateColumn(db, statement);
	}

	/**
	 * Static bridge used by the version 6 and 10 steps to create an index while tolerating one
	 * that already exists.
	 */
	public static void executeCreateIndexStatement(final DataUsageDatabaseDefinition definition, DataSource db, String statement)
	{
		definition.executeCreateIndex(db, statement);
	}
	
	/**
	 * Builds only the head of the statement, and callers append the column type, so their suffix
	 * must begin with a space. For example, alterTableAddColumn("licenses", "resub_deferred") + "
	 * integer not null default (0)" yields alter table licenses add column resub_deferred integer
	 * not null default (0).
	 */
	public static String alterTableAddColumn(String tablename, String column)
	{
		return buildAlterTableAddColumn(tablename, column);
	}
	
	/**
	 * Joins the parts with single spaces and no quoting, so table and column names go into the SQL
	 * exactly as passed.
	 */
	public static String buildAlterTableAddColumn(String tablename, String column)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("alter table ");
		sb.append(tablename);
		sb.append(" add column ");
		sb.append(column);
		
		return sb.toString();
	}
	
	/**
	 * Runs one statement and never lets SQLException out, so a failing column addition does not
	 * stop the rest of upgrade. A message containing "duplicate column" in any letter case means
	 * the column is already present and only logs a warning. Every other failure, including one
	 * with a null message, is logged as an error and also swallowed. This is what lets steps such
	 * as 50 and 58 add columns that earlier steps may already have created.
	 */
	public final void executeIgnoringDuplicateColumn(DataSource db, String sql)
	{
		try
		{
			db.execSQL(sql);
		} 
		catch(SQLException ex)
		{
			if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("duplicate column"))
			{
				LOGGER.warn("{} {}", ex.getMessage(), sql);
			}
			else
			{
				LOGGER.error("Error executing the following statement: " + sql, ex);
			}
		}		
	}

	/**
	 * Same shape as executeIgnoringDuplicateColumn, but for index statements. An SQLException
	 * whose message contains "already exists", matched case-sensitively, logs a warning, and any
	 * other is logged as an error; neither reaches the caller.
	 */
	public final void executeCreateIndex(DataSource db, String sql)
	{
		try
		{
			db.execSQL(sql);
		} 
		catch(SQLException ex)
		{
			if (ex.getMessage().contains("already exists"))
			{
				LOGGER.warn("upgrade() Version 5 - Index already exists");
			}
			else
			{
				LOGGER.error("Error executing the following statement: " + sql, ex);
			}
		}		
	}
	public final String normalizeResourceName(String resourceName)
	{
		// Trims, lowercases in the default locale, then applies StringUtils2.normalize and
		// StringUtils2.compact in that order. A null name throws NullPointerException at trim().
		return (StringUtils2.compact(StringUtils2.normalize(resourceName.trim().toLowerCase())));
	}

	/**
	 * Stores the normalized resource name of one resource_statistic row.
	 * An SQLException is passed on to the caller.
	 */
	public final void updateResourceNameRow(DataSource db, long id, String resourceName) throws SQLException
	{
		ContentValues2 values = new ContentValues2();
		// Only resource_name changes. The stored value is the normalized form, while the warning
		// below logs the name as it came in.
		values.putString("resource_name", normalizeResourceName(resourceName));
		String whereClause = "_id=?";
		// The id is bound as a string argument to the _id=? placeholder rather than concatenated
		// into the clause.
		String[] whereArgs = { String.valueOf(id) };
		int count = db.update("resource_statistic", values, whereClause, whereArgs);
		// The update is expected to touch exactly one row. Zero rows or several rows only log a
		// warning and do not throw.
		if (count != 1)
		{
			LOGGER.warn("Error updating resource: id=" + id + " resource=" + resourceName);
		}
	}
	
	/**
	 * Runs the whole migration from oldVersion inside one DatabaseTask. newVersion is never read,
	 * so how far the database moves depends only on which blocks exist below. Blocks must stay in
	 * ascending order because later steps alter tables that earlier ones create; for example, step
	 * 18 adds columns to user_statistics and monthly_statistics, which steps 15 and 17 create.
	 */
	@Override
	public void upgrade(final DataSource db, final int oldVersion, final int newVersion)
	{
		// db, oldVersion and newVersion are final so the anonymous task can read them when runTask
		// calls execute.
		db.runTask(new DatabaseTask()
		{
			@Override
			public void execute()
			{	
				// A failure that leaves any step reaches the catch of Throwable at the end, so it
				// also stops every later step rather than being skipped over.
				try
				{
					// A database older than version 2 is not migrated. Each table in the current
					// array is dropped, createTables runs, and the return skips all incremental
					// steps, which would otherwise alter tables just built from the current
					// definitions.
					if (oldVersion < 2)
					{
						LOGGER.warn("Applying DB version 2 upgrade");			
						for(DatabaseTable table: getTables())
						{
							try
							{
								// drop table if exists lets a table absent from the old database
								// pass. Any other failure is logged and rethrown, aborting the
								// upgrade before createTables.
								db.execSQL("drop table if exists " + table.getTableName());
							} 
							catch (SQLException e)
							{
								LOGGER.error("Error executing statement: " + table.toString(), e);
								throw e;
							}
						}
						createTables(db);
						return;
					}
					else if (oldVersion < 3)
					{
						LOGGER.warn("Applying DB version 3 upgrade");
						try
						{
							// Selects only _id and resource_name, with filter, grouping, order and
							// limit taken from AccountQueryParams, and hands each returned row to
							// onRow.
							db.query("resource_statistic", new String[]
							{ 
									"_id", 
									"resource_name" 
							}, 
							AccountQueryParams.SELECTION, 
							AccountQueryParams.SELECTION_ARGS,
							AccountQueryParams.GROUP_BY,
							AccountQueryParams.HAVING,
							AccountQueryParams.ORDER_BY, 
							AccountQueryParams.LIMIT,  new CursorCallback()
							{
								@Override
								public boolean onRow(DataSource db, RowCursor cursor) throws SQLException
								{
									// Columns are read by name. The db handed to the callback, not
									// the outer one, carries the update.
									long id = cursor.getLong("_id");
									String resourceName = cursor.getString("resource_name");
									updateResourceName(DataUsageDatabaseDefinition.this, db, id, resourceName);
									return true;
								}				
							}, false);		
						}
						catch (Throwable ex)
						{
							// Any failure, even an Error, is only logged, so a partly normalized
							// table still lets step 4 and onward run.
							LOGGER.error("Error normalizing resources in resource_statistic", ex);
						}
					}

					// From here on each block is a plain if, so one call runs every step above the
					// old version in sequence; for example, oldVersion 7 runs step 8, then 9, and
					// so on up to 62.
					if (oldVersion < 4)
					{
						LOGGER.warn("Applying DB version 4 upgrade");
						// The not null default(0) clause gives every existing row 0 in the new
						// column. The helper turns a rerun into a warning.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, 
								"alter table domain_statistic add column bytes_in_from_cache integer not null default(0)");
					}
					
					if (oldVersion < 5)
					{				
						LOGGER.warn("Applying DB version 5 upgrade");
						// Unlike the helper calls, this raw execSQL lets any SQLException,
						// including one for an index that already exists, leave execute() and end
						// the upgrade.
						db.execSQL("create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)");
					}
					
					if (oldVersion < 6)
					{				
						LOGGER.warn("Applying DB version 6 upgrade");
						// connection_type is nullable with no default, so existing daily rows hold
						// null in it.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table daily_domain_statistic add column connection_type integer null");
						executeCreateIndexStatement(DataUsageDatabaseDefinition.this,db, 
								"create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)");
					}			

					if (oldVersion < 7)
					{		
						LOGGER.warn("Applying DB version 7 upgrade");
						// Both columns are nullable, so rows written before this step read as null
						// rather than 0.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column responses_chunked_processed integer null");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column bytes_in_from_network_chunked_processed integer null");
					}
					
					if (oldVersion < 8)
					{		
						LOGGER.warn("Applying DB version 8 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column open_connections_count integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column open_connections_duration integer not null default(0)");
					}
					
					if (oldVersion < 9)
					{
						LOGGER.warn("Applying DB version 9 upgrade");
						// Version 9 creates the two response-hash tables from new definition
						// objects rather than the entries of the tables array. Each table's
						// toString() is executed as its create statement.
						DatabaseTable[] responseHashTables = { new ResponseHashTable(), new ResponseHashRequestTable() };
						for (DatabaseTable table : responseHashTables)
						{
							try
							{
								db.execSQL(table.toString());
								// Index creation happens only when the create statement succeeded.
								// An index that already exists is logged; any other index error is
								// rethrown to the outer catch.
								if (table.getIndexes() != null)
								{
									for (String idxCommand : table.getIndexes())
									{
										try
										{
											db.execSQL(idxCommand);
										} 
										catch (SQLException e)
										{
											if (e.getMessage().contains("already exists"))
											{
												LOGGER.warn("Version 9 index already exists for table {}", table.getTableName());
											}
											else
											{
												throw e;
											}
										}
									}
								}
							} 
							catch (SQLException ex)
							{
								// A table that already exists is tolerated, but its indexes are
								// then skipped, because the exception left the try before the
								// index loop. Any other error is rethrown and aborts the upgrade.
								if (!ex.getMessage().contains("already exists"))
								{
									throw ex;								
								}
								LOGGER.warn("upgrade() Version 9 - table already exists {}", table.getTableName());
							}
						}
					}
					
					if (oldVersion < 10)
					{
						LOGGER.warn("Applying DB version 10 upgrade");

						// Fifteen integer columns, all not null with default 0, are added one
						// statement at a time, so a failure on one is logged and the rest still
						// run.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"create_date" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"update_date" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"post_to_mmc_date" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_in_total" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_in_cachable" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_out_total" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_out_cachable" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_out_from_cache" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_in_from_cache" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_requests_total" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_requests_cachable" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_responses_chunked_processed" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"last_post_bytes_in_from_network_chunked_processed" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
							"last_post_open_connections_count" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
							"last_post_open_connections_duration" + " integer not null default(0)");

						// The update_date index goes through the tolerant index helper, so
						// rerunning this step only warns.
						executeCreateIndexStatement(DataUsageDatabaseDefinition.this, db,
							"create index idx_domain_statistic_update_date on domain_statistic(update_date)");
					}
					
					if (oldVersion < 11)
					{
						LOGGER.warn("Applying DB version 11 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"connection_sub_type" + " text NOT NULL DEFAULT \"\"");
					}
					
					if (oldVersion < 12)
					{
						LOGGER.warn("Applying DB version 12 upgrade");

						// stat_source_name has neither not null nor a default, so existing rows
						// hold null.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
							"stat_source_name" + " text ");
					}					
					
					if (oldVersion < 13)
					{
						LOGGER.warn("Applying DB version 13 upgrade");
						// requests_served_from_cache and its last_post_ copy both start at 0 for
						// existing rows.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"requests_served_from_cache" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_requests_served_from_cache" + " integer not null default(0)");					
					}
					
					if (oldVersion < 14)
					{
						LOGGER.warn("Applying DB version 14 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"is_domain_cached" + " integer not null default(0)");
					}
					
					// Version 15 creates user_statistics with the same pattern as step 9: create
					// statement, then indexes, with "already exists" tolerated at either level.
					if (oldVersion < 15)
					{
						LOGGER.warn("Applying DB version 15 upgrade");

						DatabaseTable userStatisticsTable = new UserStatisticsTable();
						String sql = userStatisticsTable.toString();
						
						try
						{
							db.execSQL(sql);
							if (userStatisticsTable.getIndexes() != null)
							{
								for (String indexSql: userStatisticsTable.getIndexes())
								{
									try
									{
										db.execSQL(indexSql);
									} 
									catch (SQLException e)
									{
										if (e.getMessage().contains("already exists"))
										{
											LOGGER.warn("Version 15 UserStatistic table index already exists");
										}
										else
										{
											throw e;
										}
									}
								}
							}
						} 
						catch (SQLException ex)
						{
							if (!ex.getMessage().contains("already exists"))
							{
								throw ex;								
							}
							LOGGER.warn("upgrade() Version 15 - UserStatistic table already exists");
						}								
					}
					
					if (oldVersion < 16)
					{
						LOGGER.warn("Applying DB version 16 upgrade");
						// operating_mode defaults to the text PROXY for every existing row. The
						// other four columns are counters starting at 0.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
								"operating_mode" + " text not null default('PROXY')");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
								"duration_millis" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
								"duration_millis_from_cache" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
								"last_post_duration_millis" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + 
								"last_post_duration_millis_from_cache" + " integer not null default(0)");
					}	
					
					// Version 17 creates monthly_statistics the same way. Steps 18 and later add
					// columns to it, so this block must stay before them.
					if (oldVersion < 17)
					{
						LOGGER.warn("Applying DB version 17 upgrade");

						DatabaseTable monthlyStatisticsTable = new MonthlyStatisticsTable();
						String sql = monthlyStatisticsTable.toString();
						
						try
						{
							db.execSQL(sql);
							if (monthlyStatisticsTable.getIndexes() != null)
							{
								for (String indexSql: monthlyStatisticsTable.getIndexes())
								{
									try
									{
										db.execSQL(indexSql);
									} 
									catch (SQLException e)
									{
										if (e.getMessage().contains("already exists"))
										{
											LOGGER.warn("Version 17 MonthlyStatistics table index already exists");
										}
										else
										{
											throw e;
										}
									}
								}
							}
						} 
						catch (SQLException ex)
						{
							if (!ex.getMessage().contains("already exists"))
							{
								throw ex;								
							}
							LOGGER.warn("upgrade() Version 17 - MonthlyStatistics table already exists");
						}								
					}
					
					if (oldVersion < 18)
					{
						LOGGER.warn("Applying DB version 18 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"original_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"compressed_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"compressed_requests_total" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"compressed_requests_larger_than_original" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_original_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_compressed_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_compressed_requests_total" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_compressed_requests_larger_than_original" + " integer not null default(0)");
						// user_statistics and monthly_statistics receive only the two
						// content-length columns, while domain_statistic also gets the request
						// counts and the last_post_ copies.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"original_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"compressed_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"original_content_length_from_network" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"compressed_content_length_from_network" + " integer not null default(0)");
					}
					
					if (oldVersion < 19)
					{
						LOGGER.warn("Applying DB version 19 upgrade");

						// Encrypted and non-encrypted byte counters for the two summary tables.
						// domain_statistic gets the same four columns, plus last_post_ copies, in
						// step 23.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"bytes_in_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"bytes_out_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"bytes_in_non_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"bytes_out_non_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"bytes_in_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"bytes_out_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"bytes_in_non_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"bytes_out_non_encrypted" + " integer not null default(0)");
					}
					
					if (oldVersion < 20)
					{
						LOGGER.warn("Applying DB version 20 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"optimization_level" + " integer not null default(0)");
					}
					
					if (oldVersion < 21)
					{
						LOGGER.warn("Applying DB version 21 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"optimization_level" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
							"server_region_host" + " text not null default('')");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " +
								"server_region_port" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"optimization_level" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
							"server_region_host" + " text not null default('')");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " +
								"server_region_port" + " integer not null default(0)");
					}
					
					if (oldVersion < 22)
					{
						LOGGER.warn("Applying DB version 22 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
							"server_region_host" + " text not null default('')");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"server_region_port" + " integer not null default(0)");
					}
					
					if (oldVersion < 23)
					{
						LOGGER.warn("Applying DB version 23 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"bytes_out_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"bytes_in_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"bytes_out_non_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"bytes_in_non_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_bytes_out_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_bytes_in_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_bytes_out_non_encrypted" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " +
								"last_post_bytes_in_non_encrypted" + " integer not null default(0)");
					}

					// Version 24 creates products and then licenses, each in its own try. An
					// existing products table therefore neither aborts the step nor skips the
					// licenses table. Steps 25 and later alter licenses and must follow this one.
					if (oldVersion < 24)
					{
						LOGGER.warn("Applying DB version 24 upgrade");
						
						DatabaseTable productsTable = new ProductsTable();
						DatabaseTable licenseTable = new LicenseTable();
						String licenseSql = licenseTable.toString();
						String productsSql = productsTable.toString();
						try
						{
							db.execSQL(productsSql);
							if (productsTable.getIndexes() != null)
							{
								for (String indexSql: productsTable.getIndexes())
								{
									try
									{
										db.execSQL(indexSql);
									} 
									catch (SQLException e)
									{
										if (e.getMessage().contains("already exists"))
										{
											LOGGER.warn("Version 24 ProductTable index already exists");
										}
										else
										{
											throw e;
										}
									}
								}
							}
						} 
						catch (SQLException ex)
						{
							if (!ex.getMessage().contains("already exists"))
							{
								throw ex;								
							}
							LOGGER.warn("Version 24 ProductTable already exists");
						}								
						// Runs even when the products block above caught an "already exists"
						// error.
						try
						{
							db.execSQL(licenseSql);
							if (licenseTable.getIndexes() != null)
							{
								for (String indexSql: licenseTable.getIndexes())
								{
									try
									{
										db.execSQL(indexSql);
									} 
									catch (SQLException e)
									{
										if (e.getMessage().contains("already exists"))
										{
											LOGGER.warn("Version 24 LicenseTable index already exists");
										}
										else
										{
											throw e;
										}
									}
								}
							}
						} 
						catch (SQLException ex)
						{
							if (!ex.getMessage().contains("already exists"))
							{
								throw ex;								
							}
							LOGGER.warn("Version 24 License Table already exists");
						}					
					}
					
					if (oldVersion < 25)
					{
						LOGGER.warn("Applying DB version 25 upgrade");
						// Relies on the licenses table created in step 24.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table licenses add column available_for_purchase integer not null default(0)");
					}
					
					if (oldVersion < 26)
					{
						LOGGER.warn("Applying DB version 26 upgrade");
						// Step 26 adds the throttling and video counters to all three statistics
						// tables, with last_post_ copies only on domain_statistic.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column requests_throttled integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column video_savings integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column last_post_requests_throttled integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column last_post_video_savings integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column requests_throttled integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column video_savings integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column requests_throttled integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column video_savings integer not null default(0)");
					}
					
					if (oldVersion < 27)
					{
						LOGGER.warn("Applying DB version 27 upgrade");
						// video_throttle_rate is nullable in all three tables, so existing rows
						// hold null.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column video_throttle_rate integer null");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column video_throttle_rate integer null");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column video_throttle_rate integer null");
					}
					
					if (oldVersion < 28)
					{
						LOGGER.warn("Applying DB version 28 upgrade");
						// Existing product rows take the billing default written in this
						// statement.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table products add column product_billing text not null default 'GOOGLE_PLAY_STORE'");
					}
					
					if (oldVersion < 29)
					{
						LOGGER.warn("Applying DB version 29 upgrade");
						// monthly_statistics.connection_type is nullable with no default, so
						// earlier rows keep null.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column connection_type integer null");
					}
					
					if (oldVersion < 30)
					{
						LOGGER.warn("Applying DB version 30 upgrade");
						// From here many steps build the statement with alterTableAddColumn and
						// append the type; the type's leading space keeps the SQL well formed.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "protection_level") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics", "protection_level") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics", "protection_level") + " integer not null default (0)");
					}

					if (oldVersion < 31)
					{
						LOGGER.warn("Applying DB version 31 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics", "requests_total") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics", "requests_total") + " integer not null default (0)");
					}

					if (oldVersion < 32)
					{
						LOGGER.warn("Applying DB version 32 upgrade");
						// A nullable text column on licenses; existing rows hold null.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("licenses", "boku_service_id") + " text null");
					}
									
					if (oldVersion < 33)
					{
						LOGGER.warn("Applying DB version 33 upgrade");
						
						//  Get product to find out what product billing we should use for default in the new column
						ProductForClient newProduct = (ProductForClient) db.queryForObject("SELECT product_billing FROM products", 
																	  new String[0], 
																	  new ProductDataSource.ProductRowMapper(),
																	  true);

						// The column type is assembled as " text not null", plus " default " and
						// the product's billing method text when a product row was found. If
						// queryForObject returns null, the column is added with no default clause.
						StringBuilder sbType = new StringBuilder();
						sbType.append(" text not null");
						if (newProduct != null)
						{
							// The billing method goes into the statement exactly as toString()
							// returns it, with no quotes added.
							sbType.append(" default " + newProduct.getProductBillingMethod().toString());
						}
						// The finished statement reads alter table licenses add column
						// product_billing followed by the type built above.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("licenses", "product_billing") + sbType.toString());
					}

					if (oldVersion < 34)
					{
						LOGGER.warn("Applying DB version 34 upgrade");
						// Session counters on both summary tables. Step 35 later aggregates
						// secured and unsecured session counts from user_statistics rows, so this
						// step must come first.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics", "secured_wifi_session_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics", "secured_wifi_session_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics", "unsecured_wifi_session_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics", "unsecured_wifi_session_count") + " integer not null default (0)");
					}
					
					if (oldVersion < 35) 
					{
						// Version 35 creates wifi_session_count and then seeds it from recent
						// user_statistics rows.
						LOGGER.warn("Applying DB version 35 upgrade");
						WifiSessionCountTable apWifiTable = new WifiSessionCountTable();
						String wifiWapTableSQL = apWifiTable.toString();
						
						try {
							db.execSQL(wifiWapTableSQL);
							// Index statements here have no catch of their own. An index error
							// goes to the outer catch; if its message says "already exists", it is
							// logged as an existing table and the remaining indexes are skipped.
							if (apWifiTable.getIndexes() != null) {
								for (String currIdx:apWifiTable.getIndexes()) {
									db.execSQL(currIdx);
								}
							}
						} catch (SQLException ex) {
							// Even when the table already existed, execution continues past this
							// catch, so the copy below still runs and inserts into it.
							if (!ex.getMessage().contains("already exists")) {
								throw ex;								
							}
							LOGGER.warn("Version 35 Wifi Sessions table already exists");
						}
						
						//  Aggregate recent user_statistics rows into per-date wifi session counts
						String whereClause = "create_date" + ">=" + DateUtils.dateWithOffset(new Date(), -1, null, null, null, null, null, null);  
						// The cutoff from DateUtils.dateWithOffset is concatenated into the SQL
						// text. Ascending create_date order makes the map below keep its keys in
						// the order each was first seen, oldest row first.
						String userWifiStatSQL = "SELECT * FROM " + "user_statistics" + " WHERE " + whereClause + " ORDER BY " + "create_date" + " ASC";
						try {
							// StatisticsRowMapper maps each row to a ConnectionStatsView. The
							// query takes no bound arguments.
							List<ConnectionStatsView> view = db.queryForList(userWifiStatSQL, 
							                                                               null,
							                                                               new UserStatisticsDataSource.StatisticsRowMapper(),								                                                               
							                                                               false);
							// LinkedHashMap keeps insertion order, so rows go into
							// wifi_session_count in the order their keys first appeared.
							Map<String, RequestCounters> wifiSessions = new LinkedHashMap<String, RequestCounters>();
							
							for (ConnectionStatsView currView:view) {
								
								//  Find row or create it
								String key = String.valueOf(currView.getTimeoutMillis());
								RequestCounters currCounter = wifiSessions.get(key);
								// The first row for a key creates the counter: unsecured sessions
								// go to the mobile count, secured sessions to the wifi count, and
								// the label is set to unknown.
								if (currCounter == null) {
									currCounter = new RequestCounters();
									currCounter.setLabel("unknown");
									// The long counts are cast to int, which in Java keeps only
									// the low 32 bits of any value outside the int range.
									currCounter.setMobileCount((int)currView.getUnSecuredWifiSessions());
									currCounter.setWifiCount((int)currView.getSecuredWifiSessions());
									currCounter.setStartTime(currView.getTimeoutMillis());
									wifiSessions.put(key, currCounter);
								} else {
									currCounter.adjustMobileCount((int)currView.getUnSecuredWifiSessions());
									currCounter.adjustWifiCount((int)currView.getSecuredWifiSessions());
								}
							}
							
							//  Save each date's counts into wifi_session_count
							for (Map.Entry<String, RequestCounters> currEntry:wifiSessions.entrySet()) {
								// Each key yields one insert: date is the grouping string,
								// unsecured_count comes from the mobile count, secured_count from
								// the wifi count, and ssid from the label, which is unknown for
								// every counter built above.
								String date = currEntry.getKey();
								RequestCounters currCounters = currEntry.getValue();
								ContentValues2 values = new ContentValues2();
								values.putString("date", date);
								values.putInt("unsecured_count", currCounters.getMobileCount());
								values.putInt("secured_count", currCounters.getWifiCount());
								values.putString("ssid", currCounters.getLabel());
								db.insert("wifi_session_count", values);								
							}
						} catch (Exception ex) {
							// the database may throw SQLException without declaring it
							if (!(ex instanceof SQLException)) {
								// Only SQLException is logged and swallowed here, letting the
								// upgrade continue with step 36. Any other exception is rethrown
								// and ends the upgrade through the outer catch.
								throw ex;
							}
							LOGGER.error("error inserting secure/unsecure wifi session values from"
									+ "user_statistics into."
									+ "wifi_session_count",
									ex);
						}
						
					}
					
					if (oldVersion < 36)
					{
						LOGGER.warn("Applying DB version 36 upgrade");
						// Uses the inherited createTable with a new ServerQuotaTable instead of
						// the inline create-and-index pattern of earlier steps.
						createTable(db, new ServerQuotaTable());
					}

					if (oldVersion < 38)
					{
						LOGGER.warn("Applying DB version 38 upgrade");
						// attempt_post_to_mmc_date on domain_statistic starts at 0;
						// wifi_session_count gains a column of the same name in step 41.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "attempt_post_to_mmc_date") + " integer not null default (0)");
					}
					
					if (oldVersion < 39)
					{
						LOGGER.warn("Applying DB version 39 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("licenses", "promo_text_1") + " text null");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("licenses", "display_sequence") + " integer null");
					}
					
					if (oldVersion < 40)
					{
						LOGGER.warn("Applying DB version 40 upgrade");
						// Both new counters default to 0, so every existing row has a value in
						// place before the copy below.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "forwarded_requests_total") + " integer default 0 not null");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "last_post_forwarded_requests_total") + " integer default 0 not null");
						
						// The copy must precede the zeroing. For a row with
						// compressed_requests_total 7, forwarded_requests_total becomes 7 and then
						// compressed_requests_total becomes 0; reversing the order would leave
						// both at 0. These raw statements let any SQLException end the upgrade.
						db.execSQL("update domain_statistic set forwarded_requests_total=compressed_requests_total");
						db.execSQL("update domain_statistic set last_post_forwarded_requests_total=last_post_compressed_requests_total");
						
						db.execSQL("update domain_statistic set compressed_requests_total=0");
						db.execSQL("update domain_statistic set last_post_compressed_requests_total=0");
					}
					
					if (oldVersion < 41)
					{
						LOGGER.warn("Applying DB version 41 upgrade");
						// wifi_session_count comes from step 35, so this step relies on that one
						// having run.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table " + "wifi_session_count" + " add column " + "posted_to_mmc" + " integer default 0 not null");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table " + "wifi_session_count" + " add column " + "attempt_post_to_mmc_date" + " integer default 0 not null");
					}
							
					if (oldVersion < 42)
					{
						LOGGER.warn("Applying DB version 42 upgrade");
						
						// create the new table and its indexes
						DatabaseTable netAccPointsTable = new NetworkAccessPointTable();
						final String netAccessPointsTableSql = netAccPointsTable.toString();
						// Version 42 creates the network access point table. Unlike earlier steps,
						// every index error is logged as an error and skipped, so a failed index
						// never aborts the upgrade.
						try
						{
							db.execSQL(netAccessPointsTableSql);
							if (netAccPointsTable.getIndexes() != null)
							{
								for (String indexSql: netAccPointsTable.getIndexes())
								{
									try
									{
										db.execSQL(indexSql);
									} 
									catch (SQLException e)
									{
										LOGGER.error("DataUsageDatabaseDefinition.upgrade() version 42 add index for NetworkAccessPointTable error", e);
									}
								}
							}
						} 
						catch (SQLException ex)
						{
							// As elsewhere, an existing table is tolerated, but its index loop is
							// then skipped.
							if (!ex.getMessage().contains("already exists"))
							{
								throw ex;								
							}
							LOGGER.warn("Version 42 NetworkAccessPointTable already exists");
						}								

						// domain_statistic gets network_access_point_id, defaulting to 0 for rows
						// written before this step.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "network_access_point_id") + " integer not null default (0)");
					}

					if (oldVersion < 43)
					{
						LOGGER.warn("Applying DB version 43 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "doubletapped_connections") + " integer not null default (0)");
					}

					if (oldVersion < 44)
					{
						LOGGER.warn("Applying DB version 44 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic", "last_post_doubletapped_connections") + " integer not null default (0)");
					}

					if (oldVersion < 45)
					{
						LOGGER.warn("Applying DB version 45 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("wifi_session_count","protected_boosted_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("wifi_session_count","unprotected_boosted_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("wifi_session_count","boosted_session_state") + " integer not null default (0)");
					}
					
					if (oldVersion < 46)
					{
						LOGGER.warn("Applying DB version 46 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","active_network") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","doubletap_winners") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics","active_network") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics","doubletap_winners") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics","active_network") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics","doubletap_winners") + " integer not null default (0)");
					}
					
					if (oldVersion < 47)
					{
						LOGGER.warn("Applying DB version 47 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","last_post_doubletap_winners") + " integer not null default (0)");
					}

					if (oldVersion < 48)
					{
						LOGGER.warn("Applying DB version 48 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","signal_level") + " integer not null default (0)");
					}

					if (oldVersion < 49)
					{
						LOGGER.warn("Applying DB version 49 upgrade");
						// Step 49 adds seven integer columns to domain_statistic, three of them as
						// current and last_post_ pairs, all defaulting to 0.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","bond_mode") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","lb_threshold_diff") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","last_post_lb_threshold_diff") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","connections") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","last_post_connections") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","dt_switches") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","last_post_dt_switches") + " integer not null default (0)");
					}
					
					if (oldVersion < 50)
					{
						LOGGER.warn("Applying DB version 50 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("licenses","provider_enabled") + " integer null");
						// doubletapped_connections was already added in step 43. For a database
						// that ran that step, this statement only logs a duplicate-column warning.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","doubletapped_connections") + " integer not null default (0)");
					}

					if (oldVersion < 51)
					{
						LOGGER.warn("Applying DB version 51 upgrade");
						// Steps 51 to 53 each add one nullable integer column to licenses, so
						// existing licenses hold null in it.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table " + "licenses" + " add column " + "trial_period_ms" + " integer null");
					}

					if (oldVersion < 52)
					{
						LOGGER.warn("Applying DB version 52 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table " + "licenses" + " add column " + "mmc_purchase_report" + " integer null");
					}

					if (oldVersion < 53)
					{
						LOGGER.warn("Applying DB version 53 upgrade");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table " + "licenses" + " add column " + "last_provider_expiration" + " integer null");
					}

					if (oldVersion < 54)
					{
						LOGGER.warn("Applying DB version 54 upgrade");
						// requests_blocked and last_post_requests_blocked go on all three
						// statistics tables, unlike earlier last_post_ columns, which were added
						// only to domain_statistic.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + "requests_blocked" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " + "requests_blocked" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " + "requests_blocked" + " integer not null default(0)");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + "last_post_requests_blocked" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " + "last_post_requests_blocked" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " + "last_post_requests_blocked" + " integer not null default(0)");

						// This index is created with raw execSQL, so if it already exists the
						// SQLException ends the upgrade rather than being logged.
						db.execSQL("create index idx_domain_statistic_bytes_in_from_cache on domain_statistic(bytes_in_from_cache)");
					}
					
					if (oldVersion < 55)
					{
						LOGGER.warn("Applying DB version 55 upgrade");

						// Steps 55 and 56 add dead-zone counters to wifi_session_count, each
						// defaulting to 0.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table wifi_session_count add column " + "protected_deadzone_count" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table wifi_session_count add column " + "unprotected_deadzone_count" + " integer not null default(0)");
					}
					
					if (oldVersion < 56)
					{
						LOGGER.warn("Applying DB version 56 upgrade");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table wifi_session_count add column " + "protected_deadzone_accelerated_count" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table wifi_session_count add column " + "unprotected_deadzone_accelerated_count" + " integer not null default(0)");
					}
					
					if (oldVersion < 57)
					{
						LOGGER.warn("Applying DB version 57 upgrade");

						// dns_lookups is added to all three statistics tables with no last_post_
						// copy.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table domain_statistic add column " + "dns_lookups" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table user_statistics add column " + "dns_lookups" + " integer not null default(0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table monthly_statistics add column " + "dns_lookups" + " integer not null default(0)");
					}

					if (oldVersion < 58)
					{
						LOGGER.warn("Applying DB version 58 upgrade");
						
						// Step 58 repeats column additions from steps 44, 45 and 46. For each
						// column already present the helper logs a duplicate-column warning, and
						// any column that is absent is added.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","last_post_doubletapped_connections") + " integer not null default (0)");
						
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","active_network") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("domain_statistic","doubletap_winners") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics","active_network") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("user_statistics","doubletap_winners") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics","active_network") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("monthly_statistics","doubletap_winners") + " integer not null default (0)");
						
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("wifi_session_count","protected_boosted_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("wifi_session_count","unprotected_boosted_count") + " integer not null default (0)");
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("wifi_session_count","boosted_session_state") + " integer not null default (0)");
						
					}
					
					if (oldVersion < 59)
					{
						// Version 59 only creates the NvPairTable table, tolerating one that
						// already exists. getIndexes() is not consulted here, and unlike the other
						// steps this one logs no start message.
						DatabaseTable nvPairTable = new NvPairTable();
						String nvPairTableSql = nvPairTable.toString();
						try
						{
							db.execSQL(nvPairTableSql);
						} 
						catch (SQLException ex)
						{
							if (!ex.getMessage().contains("already exists"))
							{
								throw ex;								
							}
							LOGGER.warn("upgrade() Version 59 - NVPair table already exists");
						}								
					}

					if (oldVersion < 60)
					{
						LOGGER.warn("Applying DB version 60 upgrade");
						// provider_local_price is nullable text on licenses.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, "alter table " + "licenses" + " add column " + "provider_local_price" + " text null");
					}

					if (oldVersion < 61)
					{
						LOGGER.warn("Applying DB version 61 upgrade");					

						// Builds alter table user_statistics add column bond_mode integer not null
						// default (-1), so existing rows get -1 rather than the 0 most added
						// columns use.
						StringBuilder sb = new StringBuilder();
						sb.append("alter table ");
						sb.append("user_statistics");
						sb.append(" add column ");
						sb.append("bond_mode");
						sb.append(" integer not null default (-1)");

						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, sb.toString());
						
						// A new builder repeats the same statement for monthly_statistics.
						sb = new StringBuilder();
						sb.append("alter table ");
						sb.append("monthly_statistics");
						sb.append(" add column ");
						sb.append("bond_mode");
						sb.append(" integer not null default (-1)");
						
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, sb.toString());
					}
					
					if (oldVersion < 62)
					{
						LOGGER.warn("Applying DB version 62 upgrade");
						// resub_deferred on licenses defaults to 0. The dead-zone table below is
						// then created with the same table-then-indexes pattern as step 35.
						executeAddColumnStatement(DataUsageDatabaseDefinition.this, db, DataUsageDatabaseDefinition.alterTableAddColumn("licenses","resub_deferred") + " integer not null default (0)");
						WifiDeadZonesTable apWifiTable = new WifiDeadZonesTable();
						String wifiWapTableSQL = apWifiTable.toString();
						
						try {
							db.execSQL(wifiWapTableSQL);
							// As in step 35, index errors are not caught one by one. An "already
							// exists" index error skips the remaining indexes and is logged as an
							// existing table.
							if (apWifiTable.getIndexes() != null) {
								for (String currIdx:apWifiTable.getIndexes()) {
									db.execSQL(currIdx);
								}
							}
						} catch (SQLException ex) {
							if (!ex.getMessage().contains("already exists")) {
								throw ex;								
							}
							LOGGER.warn("Version 62 Wifi Dead Zone Sessions table already exists");
						}
					}
				}
				catch (Throwable thrown)
				{
					// sneakyThrow always throws, so this outer throw never executes; it only tells
					// the compiler the path ends. T is inferred as an unchecked type here, which
					// lets a checked SQLException leave execute() unchanged.
					throw sneakyThrow(thrown);
				}
			}

			// rethrows checked exceptions from execute(), which declares none
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
			{
				// The cast to T is erased at runtime and checks nothing, so the original Throwable
				// object, checked or not, is the one thrown.
				throw (T) thrown;
			}
		});
	}
}

/*
 * Declares the schema of the daily_domain_statistic table. The no-argument constructor passes the
 * fixed table name and a freshly built five-column array to the DatabaseTable base. getIndexes
 * supplies four single-column index statements, and each one targets a column declared in
 * getColumns.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.ColumnType;
import com.velledex.common.database.tables.DatabaseTable;

public class DailyDomainStatisticTable extends DatabaseTable {

  /**
   * Each statement names the table literally, so renaming the table means editing these strings as
   * well.
   */
  public static final String[] indexes = new String[] {
      "create index idx_daily_domain_statistic_domain on daily_domain_statistic(domain)",
      "create index idx_daily_domain_statistic_timestamp on daily_domain_statistic(timestamp)",
      "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)",
      "create index idx_daily_domain_statistic_bytes_from_cache on daily_domain_statistic(bytes_from_cache)"
  };

  public DailyDomainStatisticTable() {
    super("daily_domain_statistic", getColumns());
  }

  /**
   * Builds a new array on each call. _id is the autoincrement key, and connection_type is the only
   * column declared null.
   */
  public static ColumnDefinition[] getColumns() {
    return new ColumnDefinition[] {
        new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
        new ColumnDefinition("domain", ColumnType.TEXT, "not null"),
        new ColumnDefinition("bytes_from_cache", ColumnType.INTEGER, "not null"),
        new ColumnDefinition("timestamp", ColumnType.INTEGER, "not null"),
        new ColumnDefinition("connection_type", ColumnType.INTEGER, "null")
    };
  }

  @Override
  public String[] getIndexes() {
    return indexes;
  }

}

/*
 * Defines the settings table of text setting/value pairs with an autoincrement id, indexed on the
 * setting name, and seeds it with one initial row through getInitializations.
 */
package app.db.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.ColumnType;
import com.velledex.common.database.tables.DatabaseTable;

public class SettingsTable extends DatabaseTable
{
  public static final String[] indexStatements =
  {
    "create index idx_settings_setting on settings(setting)"
  };

  /**
   * The value column is TEXT, so last_consistency_check_time starts as the string '0' and readers
   * must convert it to a number themselves.
   */
  public static final String[] initStatements =
  {
    "insert into settings (setting,value) values ('last_consistency_check_time', '0')",
  };

  public SettingsTable()
  {
    super("settings",buildColumns());
  }

  public static ColumnDefinition[] buildColumns()
  {
    return(new ColumnDefinition[]
    {
      new ColumnDefinition("id",ColumnType.INTEGER,"primary key autoincrement"),
      new ColumnDefinition("setting",ColumnType.TEXT,"not null"),
      new ColumnDefinition("value",ColumnType.TEXT,"not null")
    });

  }

  @Override
  public String[] getIndexes()
  {
    return(indexStatements);
  }

  @Override
  public String[] getInitializations()
  {
    return(initStatements);
  }
}

/*
 * Defines the account_sorted_file_list table, where each row holds an autoincrement id, an account
 * uid, a text lookup key, a file size and a file timestamp, all of them required. The three
 * indexes cover lookups by account alone, by account plus timestamp, and by account plus lookup
 * key. getIndexes hands their SQL to the DatabaseTable base.
 */
package app.db.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.ColumnType;
import com.velledex.common.database.tables.DatabaseTable;

public class AccountSortedFileListTable extends DatabaseTable
{
  /**
   * The two composite indexes lead with acct_uid, so a query that filters on one account can also
   * use the second column to order by timestamp or to match a key.
   */
  public static final String[] indexStatements =
  {
    "create index idx_account_sorted_file_list_acct_uid on account_sorted_file_list(acct_uid)",
    "create index idx_account_sorted_file_list_acct_uid_file_timestamp on account_sorted_file_list(acct_uid,file_timestamp)",
    "create index idx_account_sorted_file_list_acct_uid_lookup_key on account_sorted_file_list(acct_uid,lookup_key)"
  };

  public AccountSortedFileListTable()
  {
    super("account_sorted_file_list",buildColumns());
  }

  public static ColumnDefinition[] buildColumns()
  {
    return new ColumnDefinition[]
    {
      new ColumnDefinition("id",ColumnType.INTEGER,"primary key autoincrement"),
      new ColumnDefinition("acct_uid",ColumnType.INTEGER,"not null"),
      new ColumnDefinition("lookup_key",ColumnType.TEXT,"not null"),
      new ColumnDefinition("file_size",ColumnType.INTEGER,"not null"),
      new ColumnDefinition("file_timestamp",ColumnType.INTEGER,"not null")
    };
  }

  @Override
  public String[] getIndexes()
  {
    return(indexStatements);
  }
}

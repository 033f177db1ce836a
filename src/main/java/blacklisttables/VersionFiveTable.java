package blacklisttables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

/**
 * Blocked requests by domain and time (table "blocked_items"), added in version 5 of the
 * blacklist database; old rows are removed by block_date.
 */
public class VersionFiveTable extends DatabaseTable {

    public VersionFiveTable() {
        super("blocked_items", new ColumnDefinition[] {
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", DataType.TEXT, "not null"),
                new ColumnDefinition("block_date", DataType.INTEGER, "not null")
        });
    }
}

package blacklisttables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

/**
 * The blacklisted domains with their category (table "blacklist"), one row per domain; adding a
 * domain that is already there fails on the unique constraint, which the data source ignores.
 */
public class FirstBlacklistTable extends DatabaseTable {

    public static final String[] indexStatements = {
            "create index idx_blacklist_category on blacklist(category)"
    };

    public FirstBlacklistTable() {
        super("blacklist", new ColumnDefinition[] {
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", DataType.TEXT, "not null unique"),
                new ColumnDefinition("category", DataType.TEXT, "not null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}

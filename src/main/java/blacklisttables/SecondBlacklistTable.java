package blacklisttables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

/**
 * Name/value settings of the blacklist (table "blacklist_settings"): the blacklist file being
 * installed, the position reached in it, and the installed version. The rows are seeded when the
 * table is created, because the data source only updates them.
 */
public class SecondBlacklistTable extends DatabaseTable {

    public static final String[] initStatements = {
            "insert into blacklist_settings (name, value) values ('working_file_name', null)",
            "insert into blacklist_settings (name, value) values ('working_file_position', '0')",
            "insert into blacklist_settings (name, value) values ('installed_version', null)"
    };

    public SecondBlacklistTable() {
        super("blacklist_settings", new ColumnDefinition[] {
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("name", DataType.TEXT, "not null unique"),
                new ColumnDefinition("value", DataType.TEXT, "null")
        });
    }

    @Override
    public String[] getInitializations() {
        return initStatements;
    }
}

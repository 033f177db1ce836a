package blacklisttables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.DatabaseTable;

/**
 * Domains seen, blocked or not, with how often and when last (table "blacklisted_domains_seen"),
 * added in version 4 of the blacklist database.
 */
public class VersionFourTable extends DatabaseTable {

    public static final String[] indexStatements = {
            "create index idx_blacklisted_domains_seen_domain_is_blocked on blacklisted_domains_seen(domain,is_blocked)"
    };

    public VersionFourTable() {
        super("blacklisted_domains_seen", new ColumnDefinition[] {
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", DataType.TEXT, "not null"),
                new ColumnDefinition("is_blocked", DataType.INTEGER, "not null"),
                new ColumnDefinition("seen_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("last_seen", DataType.INTEGER, "not null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}

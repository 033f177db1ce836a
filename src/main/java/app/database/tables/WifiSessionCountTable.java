/*
 * Describes the wifi_session_count table: a static method builds fourteen column definitions that
 * the constructor passes to the superclass with the table name. getIndexes supplies a single index
 * statement, on the date column. Every column is "not null", so every row must provide each value;
 * only _id is generated by the database.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.DatabaseTable;

public class WifiSessionCountTable extends DatabaseTable {

    public static final String[] indexStatements = new String[]{
      "create index idx_wifi_session_count_date on wifi_session_count(date)"
    };

    /**
     * The table name here must match the name written into indexStatements, since the index text
     * refers to wifi_session_count directly.
     */
    public WifiSessionCountTable() {
        super("wifi_session_count", buildColumns());
    }

    public static ColumnDefinition[] buildColumns() {
        // Fourteen slots, filled at positions 0 through 13; the blank line before slot 10 does not
        // skip an index.
        ColumnDefinition[] columns = new ColumnDefinition[14];

        // Primary key with autoincrement, so inserts can leave _id for the database to assign.
        columns[0] = new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement");
        columns[1] = new ColumnDefinition("ssid", ColumnDefinition.ColumnType.TEXT, "not null");
        columns[2] = new ColumnDefinition("secured_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[3] = new ColumnDefinition("unsecured_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[4] = new ColumnDefinition("date", ColumnDefinition.ColumnType.INTEGER, "not null");
        // Stored as INTEGER, separate from attempt_post_to_mmc_date, so a row keeps both values
        // independently.
        columns[5] = new ColumnDefinition("posted_to_mmc", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[6] = new ColumnDefinition("attempt_post_to_mmc_date", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[7] = new ColumnDefinition("protected_boosted_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[8] = new ColumnDefinition("unprotected_boosted_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[9] = new ColumnDefinition("boosted_session_state", ColumnDefinition.ColumnType.INTEGER, "not null");

        columns[10] = new ColumnDefinition("protected_deadzone_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[11] = new ColumnDefinition("unprotected_deadzone_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[12] = new ColumnDefinition("protected_deadzone_accelerated_count", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[13] = new ColumnDefinition("unprotected_deadzone_accelerated_count", ColumnDefinition.ColumnType.INTEGER, "not null");

        return columns;
    }

    @Override
    public String[] getIndexes() {
        // Returns the same one-statement static array on every call; date is the only indexed
        // column.
        return indexStatements;
    }
}

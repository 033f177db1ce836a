/*
 * Describes the wifi_dead_zones table: a fixed ten-column schema built by a static method for the
 * superclass constructor, plus four index statements returned by getIndexes.
 */
package app.database.tables;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.DatabaseTable;

public class WifiDeadZonesTable extends DatabaseTable {
    public static final String[] indexStatements = new String[]{
            "create index idx_wifi_dead_zones_ssid on wifi_dead_zones(ssid)",
            "create index idx_wifi_dead_zones_latitude_longitude_altitude on wifi_dead_zones(latitude,longitude,altitude)",
            "create index idx_wifi_dead_zones_date on wifi_dead_zones(date)",
            "create index idx_wifi_dead_zones_post_to_mmc_date on wifi_dead_zones(post_to_mmc_date)"
    };

    public WifiDeadZonesTable() {
        // buildColumns is static so it can supply the superclass constructor argument before the
        // object exists.
        super("wifi_dead_zones", buildColumns());
    }

    public static ColumnDefinition[] buildColumns() {
        // Ten slots for the ten assignments below; a new column needs a larger array.
        ColumnDefinition[] columns = new ColumnDefinition[10];

        columns[0] = new ColumnDefinition("_id", ColumnDefinition.ColumnType.INTEGER, "primary key autoincrement");
        columns[1] = new ColumnDefinition("date", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[2] = new ColumnDefinition("ssid", ColumnDefinition.ColumnType.TEXT, "not null");
        columns[3] = new ColumnDefinition("bssid", ColumnDefinition.ColumnType.TEXT, "not null");
        // Coordinates are stored as TEXT rather than as numeric columns.
        columns[4] = new ColumnDefinition("latitude", ColumnDefinition.ColumnType.TEXT, "not null");
        columns[5] = new ColumnDefinition("longitude", ColumnDefinition.ColumnType.TEXT, "not null");
        columns[6] = new ColumnDefinition("altitude", ColumnDefinition.ColumnType.TEXT, "not null");
        columns[7] = new ColumnDefinition("numPrimarySwitchesToCell", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[8] = new ColumnDefinition("post_to_mmc_date", ColumnDefinition.ColumnType.INTEGER, "not null");
        columns[9] = new ColumnDefinition("attempt_post_to_mmc_date", ColumnDefinition.ColumnType.INTEGER, "not null");

        return columns;
    }

    @Override
    public String[] getIndexes() {
        // All four statements are created on wifi_dead_zones; the composite index lists latitude,
        // longitude, then altitude, so SQL lookups can use it when they filter on latitude first.
        return indexStatements;
    }
}

package com.velledex.common.database.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a database schema: its name and columns, plus optional index statements and
 * initialization statements that are run right after the table is created. {@link #toString()}
 * gives the CREATE TABLE statement.
 */
public class DatabaseTable {

    private final String tableName;
    private final ColumnDefinition[] columnDefinitions;

    public DatabaseTable(String tableName, ColumnDefinition[] columnDefinitions) {
        this.tableName = tableName;
        this.columnDefinitions = columnDefinitions;
    }

    public String getTableName() {
        return tableName;
    }

    public ColumnDefinition[] getColumnDefinitions() {
        return columnDefinitions;
    }

    /** CREATE INDEX statements for this table; none by default. */
    public String[] getIndexes() {
        return null;
    }

    /** Statements (usually inserts) run once after the table is created; none by default. */
    public String[] getInitializations() {
        return null;
    }

    /**
     * The CREATE TABLE statement: plain columns first, in definition order, then the foreign key
     * constraints.
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        List<String> constraints = new ArrayList<>();
        if (columnDefinitions != null) {
            for (ColumnDefinition column : columnDefinitions) {
                if (column == null) {
                    continue;
                }
                if (column instanceof ForeignKeyColumnDefinition) {
                    constraints.add(column.toString());
                } else {
                    parts.add(column.toString());
                }
            }
        }
        parts.addAll(constraints);
        return "create table " + tableName + " (" + String.join(", ", parts) + ")";
    }
}

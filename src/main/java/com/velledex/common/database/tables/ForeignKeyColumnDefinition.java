package com.velledex.common.database.tables;

/**
 * A foreign key from a column of the declaring table to a key column of another table. In the
 * CREATE TABLE statement it becomes the table constraint
 * "foreign key (column) references foreignKeyTable(foreignKey)"; the column itself is declared by
 * its own {@link ColumnDefinition}.
 */
public class ForeignKeyColumnDefinition extends ColumnDefinition {

    private final String foreignKeyTable;
    private final String foreignKey;

    public ForeignKeyColumnDefinition(String columnName, String foreignKeyTable, String foreignKey) {
        super(columnName, DataType.INTEGER, null);
        this.foreignKeyTable = foreignKeyTable;
        this.foreignKey = foreignKey;
    }

    /** The referenced table. */
    public String getForeignKeyTable() {
        return foreignKeyTable;
    }

    /** The referenced key column in {@link #getForeignKeyTable()}. */
    public String getForeignKey() {
        return foreignKey;
    }

    @Override
    public String toString() {
        return "foreign key (" + getColumnName() + ") references " + foreignKeyTable + "(" + foreignKey + ")";
    }
}

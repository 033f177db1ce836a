package com.velledex.common.database.tables;

/**
 * One column of a {@link DatabaseTable}: its name, SQLite type and constraint text (for example
 * "not null" or "primary key autoincrement"). The column clause of a CREATE TABLE statement is
 * built from these three parts in {@link #toString()}.
 */
public class ColumnDefinition {

    /**
     * SQLite storage types a column can be declared with.
     */
    public enum DataType {
        INTEGER("integer"),
        TEXT("text"),
        REAL("real"),
        BLOB("blob");

        private final String type;

        DataType(String type) {
            this.type = type;
        }

        /** The type keyword as written in SQL. */
        public String getType() {
            return type;
        }
    }

    /**
     * The name some table classes use for {@link DataType}; its constants are the same values.
     */
    public interface ColumnType {
        DataType INTEGER = DataType.INTEGER;
        DataType TEXT = DataType.TEXT;
        DataType REAL = DataType.REAL;
        DataType BLOB = DataType.BLOB;
    }

    private final String columnName;
    private final DataType dataType;
    private final String constraints;

    public ColumnDefinition(String columnName, DataType dataType, String constraints) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.constraints = constraints;
    }

    public String getColumnName() {
        return columnName;
    }

    /** Same as {@link #getColumnName()}. */
    public String getName() {
        return columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The column clause, for example "bytes_total integer not null". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(columnName);
        if (dataType != null) {
            sb.append(' ').append(dataType.getType());
        }
        if (constraints != null && constraints.length() > 0) {
            sb.append(' ').append(constraints);
        }
        return sb.toString();
    }
}

package database;

import android.database.Cursor;

/**
 * The current row of a query result, read by column name (or by index for the *At methods).
 * Wraps an Android {@link Cursor}; the {@link DataSource} that ran the query moves and closes it.
 */
public class RowCursor {

    private final Cursor cursor;

    public RowCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /** The column's index in the result, or -1 when the result has no such column. */
    public int getColumnIndex(String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    public boolean hasColumn(String columnName) {
        return cursor.getColumnIndex(columnName) != -1;
    }

    public boolean isNull(String columnName) {
        return cursor.isNull(index(columnName));
    }

    public String getString(String columnName) {
        return cursor.getString(index(columnName));
    }

    public long getLong(String columnName) {
        return cursor.getLong(index(columnName));
    }

    public int getInt(String columnName) {
        return cursor.getInt(index(columnName));
    }

    /** The column as an Integer, or null when the value is NULL. */
    public Integer getInteger(String columnName) {
        int idx = index(columnName);
        return cursor.isNull(idx) ? null : Integer.valueOf(cursor.getInt(idx));
    }

    public double getDouble(String columnName) {
        return cursor.getDouble(index(columnName));
    }

    public boolean isNull(int columnIndex) {
        return cursor.isNull(columnIndex);
    }

    public String getString(int columnIndex) {
        return cursor.getString(columnIndex);
    }

    public long getLong(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    public int getInt(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    public double getDouble(int columnIndex) {
        return cursor.getDouble(columnIndex);
    }

    public String getStringAt(int columnIndex) {
        return cursor.getString(columnIndex);
    }

    public long getLongAt(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    /** True when every column of the current row is NULL (an aggregate over no rows). */
    boolean isAllNull() {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (!cursor.isNull(i)) {
                return false;
            }
        }
        return true;
    }

    private int index(String columnName) {
        return cursor.getColumnIndexOrThrow(columnName);
    }
}

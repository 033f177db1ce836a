package database;

/**
 * Turns the current row of a query result into an object.
 */
public interface RowMapper<T> {
    T mapRow(RowCursor cursor);
}

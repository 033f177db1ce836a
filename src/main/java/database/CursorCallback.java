package database;

import java.sql.SQLException;

/**
 * Visits the rows of a query one by one; returning false stops the walk.
 */
public interface CursorCallback {
    boolean onRow(DataSource dataSource, RowCursor cursor) throws SQLException;
}

package datasources;

import java.sql.SQLException;

/**
 * Work run inside one database transaction (see database.DataSource#runTransaction).
 */
public interface DatabaseTask {
    void execute() throws SQLException;
}

package datasource;

import java.sql.SQLException;

import datasources.DatabaseTask;

/**
 * What every data source over one of the program's databases offers: opening and closing its
 * connection, and running work in one transaction.
 */
public interface DomainCachedBytesDataSource {

    /** Opens the connection; callers handle a database that cannot be opened. */
    void open() throws SQLException;

    void close();

    void runTransaction(DatabaseTask task);

    /**
     * Rolls back a transaction left open on this data source's connection; work already run
     * through {@link #runTransaction} was committed or rolled back there.
     */
    void rollback();
}

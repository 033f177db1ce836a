package database;

/**
 * Hands out {@link DataSource}s for one database.
 */
public interface DataSourceContext {

    /** A data source for the database; call {@link DataSource#open()} before use. */
    DataSource get();

    /** The device user changed: the next {@link #get()} opens the new user's database. */
    void onMultiUserChange();
}

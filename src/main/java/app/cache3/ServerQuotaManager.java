package app.cache3;

import java.sql.SQLException;

/**
 * The server-side data quota of the data compression proxy: the bytes left, counted down as
 * responses arrive and written to the database now and then.
 */
public interface ServerQuotaManager {

    long getRemaining();

    /** Adds delta (negative for bytes used) and returns what is left, never below 0. */
    long addRemaining(long delta) throws SQLException;

    void setRemaining(long remaining) throws SQLException;

    /** Writes the count kept in memory to the database. */
    void flush() throws SQLException;
}

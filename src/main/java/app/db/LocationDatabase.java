package app.db;

import java.sql.SQLException;

/**
 * The stored locations of Wi-Fi access points (network access point rows): opened, updated with a
 * location fix, closed.
 */
public interface LocationDatabase {

    void open() throws SQLException;

    /** Stores the location of the access point row {@code networkAccessPointId} (and its BSSID). */
    void updateLocation(long networkAccessPointId, double latitude, double longitude, String bssid) throws SQLException;

    void close();
}

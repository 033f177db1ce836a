package dataaccess;

import datasource.DomainCachedBytesDataSource;

import app.netstats.ConnectionSnapshot;
import java.sql.SQLException;

/**
 * Wi-Fi access points seen by the device (table network_access_point).
 */
public interface NetworkAccessPointStore extends DomainCachedBytesDataSource {

    void updateGpsLocation(long id, Double latitude, Double longitude, String moreInfoClient) throws SQLException;

    ConnectionSnapshot findById(long id);

    void clearPostedToMmc() throws SQLException;

    ConnectionSnapshot findOrCreateAccessPoint(String bssid, String ssid, String moreInfoClient);
}

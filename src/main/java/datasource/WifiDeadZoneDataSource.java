package datasource;

import datasources.MmcPostable;

import app.netstats.AppRecord;
import com.velledex.utilities.exceptions.NotFoundException;
import java.sql.SQLException;

/**
 * Wi-Fi dead zones: places where the device switched from Wi-Fi to cellular (table wifi_dead_zones).
 */
public interface WifiDeadZoneDataSource extends DomainCachedBytesDataSource, MmcPostable {

    int updateDeadZone(long id, String ssid, String bssid, String latitude, String longitude, String altitude, int numPrimarySwitchesToCell, long date, long postToMmcDate) throws SQLException;

    void insertDeadZone(String ssid, String bssid, String latitude, String longitude, String altitude, int numPrimarySwitchesToCell, long date);

    AppRecord findDeadZone(String ssid, String bssid, String latitude, String longitude, String altitude, long postToMmc, long attemptPostToMmc) throws SQLException, NotFoundException;
}

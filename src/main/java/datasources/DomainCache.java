package datasources;

import datasource.DomainCachedBytesDataSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Secured and unsecured Wi-Fi session counts per SSID and day (table wifi_session_count).
 */
public interface DomainCache extends DomainCachedBytesDataSource {

    List getSessionCountsBySsidAndDateRange(String ssid, long startDate, long endDate);

    List getAllSessionCounts();

    void insertSessionCount(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int protectedDeadzoneCount, int unprotectedDeadzoneCount, int protectedDeadzoneAcceleratedCount, int unprotectedDeadzoneAcceleratedCount, long date);

    List getSessionCountsInDateRange(long startDate, long expireDate);

    /** Same as {@link #getSessionCountsInDateRange}, the name the session chart uses. */
    default List getSessions(long startDate, long endDate) throws SQLException {
        return getSessionCountsInDateRange(startDate, endDate);
    }

    void execSql(String sql);

    String getDeleteSessionCountSql(long timestamp);

    int updateSessionCount(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int protectedDeadzoneCount, int unprotectedDeadzoneCount, int protectedDeadzoneAcceleratedCount, int unprotectedDeadzoneAcceleratedCount, long date, long postedToMmc) throws SQLException;
}

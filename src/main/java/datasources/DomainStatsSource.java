package datasources;

import datasource.DomainCachedBytesDataSource;

import java.sql.SQLException;
import java.util.Set;

/**
 * The domain blacklist: blocked domains by category, seen domains, and the install state of the blacklist file.
 */
public interface DomainStatsSource extends DomainCachedBytesDataSource {

    void remove(Set domains, String category);

    long getWorkingFilePosition();

    boolean containsDomain(String domain, Set categories);

    void setWorkingFileName(String fileName) throws SQLException;

    void setInstalledVersion(String versionString) throws SQLException;

    String getInstalledVersion();

    String getWorkingFileName();

    void deleteBlockedItemsBefore(long date);

    String getCategory(String domain);

    void setWorkingFilePosition(long position) throws SQLException;

    void addDomains(Set domains, String category) throws SQLException;

    void recordSeenDomain(String domain, boolean isBlocked) throws SQLException;
}

package datasource;

import app.netstats.UsageSummary;
import java.sql.SQLException;
import java.util.List;

/**
 * Per-resource request statistics (table resource_statistic).
 */
public interface ResourceStatisticDataSource extends DomainCachedBytesDataSource {

    int updateStatistic(String domain, String resourceName, int requestCount, long kilobyteCount, long uploadKilobyteCount, long lastRequestMillis) throws SQLException;

    int deleteOlderThan(long date);

    List getRepeatDomainBytes(int minCachedResource, long minKilobytes);

    void deleteByDomain(String domain);

    List getAll();

    void saveStatistic(String domain, String resourceName, int requestCount, long kilobyteCount, long uploadKilobyteCount, long lastRequestMillis);

    /** Deletes every row (developer option "reset statistics"). */
    void reset() throws SQLException;

    List getDomainBytesTotals();

    UsageSummary getStatistic(String domain, String resourceName);
}

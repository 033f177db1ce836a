package datasource;

import app.netstats.ConnectionStats;
import java.sql.SQLException;
import java.util.List;

/**
 * Per-domain traffic statistics (table domain_statistic) and their posting to the management console.
 */
public interface DomainStatisticDataSource extends DomainCachedBytesDataSource {

    int updateStatistic(ConnectionStats ns) throws SQLException;

    ConnectionStats createStatistic(ConnectionStats ns);

    void deleteDailyStatisticsForDomain(String domain);

    List findByDomain(String domain);

    int updateLastPostStatsAll(List ls, long lastPostToMMCDate);

    int updateAttemptPostDateAll(List ls, long attemptPostToMMCDate);

    List findAll() throws SQLException;

    List findByCreateDateRange(long start, long end) throws SQLException;

    long getLatestUpdateDate();

    /** Deletes every row (developer option "reset statistics"). */
    void reset() throws SQLException;

    List findPostableStatistics(long postTimeoutInMillis, long latestCreateDate, String limit);

    List findLimited(int limit);

    // ---- the same queries under the names the statistics report and the cache allocator use

    /** The top sites by traffic, as {@link #findLimited}. */
    default List getTopSites(int limit) {
        return findLimited(limit);
    }

    /** Every domain statistic, as {@link #findAll}. */
    default List listDomainStats() throws SQLException {
        return findAll();
    }

    /** The number of domain statistic rows. */
    default int countDomains() throws SQLException {
        return findAll().size();
    }
}

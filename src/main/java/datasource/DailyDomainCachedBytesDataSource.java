package datasource;

import com.velledex.agent.messaging.model.ConnectionType;
import java.sql.SQLException;
import java.util.List;

/**
 * Bytes served from the cache per domain and day (table daily_domain_statistic).
 */
public interface DailyDomainCachedBytesDataSource extends DomainCachedBytesDataSource {

    List getDomainStatistics(long startTime, long endTime, int orderByBytes);

    List getDomainStatisticsTotals(long startDate, long endDate);

    List getStatisticIds(long startDate, long endDate);

    void deleteByDomain(String domain);

    void addStatistic(String domain, long timestamp, long bytesFromCache, ConnectionType connectionType) throws SQLException;

    List getAll();

    void executeRawStatement(String sql);

    /** Deletes every row (developer option "reset statistics"). */
    void reset() throws SQLException;

    String buildDeleteByIdSql(long id);

    // ---- the same queries under the names the cache allocator uses

    /** Same as getDomainStatistics(start, end, limit): the largest cached-byte groups first. */
    default List getTopDailyUsage(long startTime, long endTime, int limit) {
        return getDomainStatistics(startTime, endTime, limit);
    }

    /** Same as {@link #getDomainStatisticsTotals}. */
    default List getDailyUsage(long startDate, long endDate) {
        return getDomainStatisticsTotals(startDate, endDate);
    }
}

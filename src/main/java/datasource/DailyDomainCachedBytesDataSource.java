package datasource;

import com.velledex.agent.messaging.model.ConnectionType;
import java.util.List;

/**
 * Bytes served from the cache per domain and day (table daily_domain_statistic).
 */
public interface DailyDomainCachedBytesDataSource extends DomainCachedBytesDataSource {

    List getDomainStatistics(long startTime, long endTime, int orderByBytes);

    List getDomainStatisticsTotals(long startDate, long endDate);

    List getStatisticIds(long startDate, long endDate);

    void deleteByDomain(String domain);

    void addStatistic(String domain, long timestamp, long bytesFromCache, ConnectionType connectionType);

    List getAll();

    void executeRawStatement(String sql);

    void reset();

    String buildDeleteByIdSql(long id);
}

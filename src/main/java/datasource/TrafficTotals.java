package datasource;

import java.sql.SQLException;
import java.util.List;

import app.netstats.ConnectionStatsView;
import app.stats.StatFilter;

/**
 * A table of usage statistics rows (user_statistics per day, monthly_statistics per month): the
 * rows the aggregator writes and the totals the usage screens and reports read. Ranges are in epoch
 * milliseconds on create_date.
 */
public interface TrafficTotals extends DomainCachedBytesDataSource {

    long encryptedBytes(long start, long end, StatFilter expectedFilter);

    void createTable();

    long sumDnsLookups(long startDate, long endDate, String excludeStatSource) throws SQLException;

    String buildUpdateSql(ConnectionStatsView statView);

    long wifiAndCellularBytesTotal(long start, long end, StatFilter expectedFilter);

    List findByStatSource(String statSource, long startDate, long endDate);

    long sumBytesTotal(long start, long end, StatFilter expectedFilter);

    List findByRefererDomainAtTime(String refererDomain, long createTime);

    ConnectionStatsView insert(ConnectionStatsView connectionStat) throws SQLException;

    int update(ConnectionStatsView statView) throws SQLException;

    List findAll() throws SQLException;

    /** True when the table's periodic roll-up is due. */
    boolean isAggregated();

    List findBetween(long startDate, long endDate);

    void executeSql(String sql);

    long totalTrafficBytes(long startTime, long endTime);

    /** Deletes every row (developer option "reset statistics"). */
    void reset() throws SQLException;

    List findGroupedBetween(long startDate, long endDate);

    String deleteSql(long id);

    long sumNonEncryptedBytes(long start, long end, StatFilter expectedFilter);

    List findByDomainAndSource(String refererDomain, String statSource, long start, long end);

    long sumRequestsBlocked(long start, long end, StatFilter expectedFilter);

    long totalServerBytes();
}

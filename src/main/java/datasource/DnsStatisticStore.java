package datasource;

import app.core.MetricType;
import java.sql.SQLException;

/**
 * One long value per metric (table nvpair_sql).
 */
public interface DnsStatisticStore extends DomainCachedBytesDataSource {

    long getLongValue(MetricType key);

    void setLongValue(MetricType key, long value) throws SQLException;

    /** Same as {@link #getLongValue(MetricType)}, the name the DNS statistics collector uses. */
    default long getValue(MetricType key) {
        return getLongValue(key);
    }
}

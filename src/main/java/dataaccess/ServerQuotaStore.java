package dataaccess;

import datasource.DomainCachedBytesDataSource;

import java.sql.SQLException;

/**
 * The remaining server quota (table server_quota_tracking).
 */
public interface ServerQuotaStore extends DomainCachedBytesDataSource {

    void setServerQuota(long quota) throws SQLException;

    long getRemainingQuota();
}

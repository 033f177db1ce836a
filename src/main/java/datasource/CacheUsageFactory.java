package datasource;

import com.velledex.common.database.datasources.impl.AccountSortedFileDataSource;

import database.DataSourceContext;

/**
 * The cache-usage data sources over one opened cache-usage database; the file-list source is
 * created on first use and then shared.
 */
public class CacheUsageFactory implements CacheUsageDataSourceFactory {
    private final DataSourceContext database;
    private DataUsageCounter cacheUsageSource;

    public CacheUsageFactory(DataSourceContext database) {
        this.database = database;
    }

    @Override
    public synchronized DataUsageCounter getCacheUsageSource() {
        if (cacheUsageSource == null) {
            cacheUsageSource = new AccountSortedFileDataSource(database);
        }
        return cacheUsageSource;
    }
}

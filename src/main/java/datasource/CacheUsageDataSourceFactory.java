package datasource;

/**
 * Data sources of the cache-usage database (cacheusage.db): the per-account list of cached
 * files with their sizes, which the cache usage tracker keeps in step with the disk.
 */
public interface CacheUsageDataSourceFactory {

    DataUsageCounter getCacheUsageSource();
}

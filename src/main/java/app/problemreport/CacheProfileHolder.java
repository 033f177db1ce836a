package app.problemreport;

import app.cache3.DynamicCacheAllocator;

/**
 * The HTTP cache's current profile as the settings screen shows it (CacheFileManager.getProfileHolder):
 * the allocator that shares the cache's size among the cached sites, with its allocated and used bytes.
 */
public interface CacheProfileHolder {

    /** The cache's allocator, or null while the cache is not set up. */
    DynamicCacheAllocator getAllocator();
}

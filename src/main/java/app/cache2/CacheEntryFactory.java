/*
 * Builds a CacheEntry from an account, cache key, URL and cache directory.
 */
package app.cache2;

import app.account.Account2;

public interface CacheEntryFactory {

    CacheEntry create(Account2 account, String cacheKey, String url, String cacheDir);

}

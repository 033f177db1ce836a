package dataaccess;

import datasource.DomainCachedBytesDataSource;

import app.netstats.RepeatResponseStats;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Hashes of responses per request, for finding repeated downloads (tables response_hash and response_hash_request).
 */
public interface ResponseHashDataSource extends DomainCachedBytesDataSource {

    void recordResponse(int accountUId, String requestUrl, String requestHeaders, String responseHash, long responseSize);

    RepeatResponseStats getDuplicateStats(int accountUId) throws NotFoundException;

    void deleteByDomain(String domain);

    void reset();
}

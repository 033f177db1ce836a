package bb;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters of the cache lookups of one request context (a proxy connection or the engine as a
 * whole): how many requests were cacheable, hits, misses and answers served without a refresh.
 */
public class RequestContextHolder {
    public final AtomicInteger cacheableCount = new AtomicInteger();
    public final AtomicInteger uncacheableCount = new AtomicInteger();
    public final AtomicInteger missCount = new AtomicInteger();
    public final AtomicInteger hitCount = new AtomicInteger();
    public final AtomicInteger noRefreshCount = new AtomicInteger();

    @Override
    public String toString() {
        return "cacheable=" + cacheableCount + " uncacheable=" + uncacheableCount + " miss=" + missCount
                + " hit=" + hitCount + " noRefresh=" + noRefreshCount;
    }
}

package app.stats3;

/**
 * The totals row of the debug statistics list: cache entries, traffic split by HTTP and HTTPS and
 * by cache and network, connections, requests, compression and video throttling. Byte counts are
 * in bytes, the connection duration in milliseconds.
 */
public class DebugTotals {
    /** Cache entries: all, in use, and on disk. */
    public long totalCount;
    public long activeCount;
    public long fileCount;

    public long httpBytes;
    public long httpsBytes;
    public long totalBytes;
    public long cachedBytes;
    public long httpTotalBytes;
    public long httpCachedBytes;
    public long httpsTotalBytes;
    public long httpsCachedBytes;
    public long servedFromNetworkBytes;
    public long servedFromCacheBytes;

    public long connectionCount;
    public long connectionDuration;
    public long requestCount;
    public long cachedRequestCount;

    /** Content length before and after compression. */
    public long originalBytes;
    public long compressedBytes;

    public long throttledRequests;
    public long videoBytesSaved;
}

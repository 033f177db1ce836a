package ab;

import app.headers.ConnectionCallback;

/**
 * One HTTP request as the cache engine's response handlers see it: the cache handle it was given,
 * its full URL, the parsed request and the cache flags the client sent with it (see
 * {@link app.cache2.CacheFlags} for the bits).
 */
public class RequestInfo {
    public final long handle;
    public final String url;
    public final ConnectionCallback request;
    public final int requestFlags;
    public final int syncMode;

    public RequestInfo(long handle, String url, ConnectionCallback request, int requestFlags, int syncMode) {
        this.handle = handle;
        this.url = url;
        this.request = request;
        this.requestFlags = requestFlags;
        this.syncMode = syncMode;
    }

    public RequestInfo(long handle, String url, ConnectionCallback request) {
        this(handle, url, request, 0, 0);
    }

    public long getHandle() {
        return handle;
    }

    public String getUrl() {
        return url;
    }

    public ConnectionCallback getRequest() {
        return request;
    }

    public int getRequestFlags() {
        return requestFlags;
    }

    /** 0 for a request of the user; a positive value for a request of a background sync. */
    public int getSyncMode() {
        return syncMode;
    }

    /** The request as it was received: request line and headers, the form the cache stores. */
    public String getHeaders() {
        return request.getRawRequest();
    }

    @Override
    public String toString() {
        return Long.toHexString(handle) + " " + url;
    }
}

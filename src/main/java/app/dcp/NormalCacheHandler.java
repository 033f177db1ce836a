package app.dcp;

import java.io.IOException;
import java.net.InetSocketAddress;

import app.cache.engine.CacheEngine;
import app.cache.engine.ProxyResponse;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;
import app.headers.ResponseListener2;

/**
 * Revalidates a cache entry with the server: the request goes out made conditional on the stored
 * validators (ETag, Last-Modified); a 304 answer is dropped and the cache entry is served instead,
 * any other answer goes on to the client as it comes.
 */
public class NormalCacheHandler extends PassthroughHandler {

    public final CacheEngine cache;
    public final ProxyResponse cached;
    public final InetSocketAddress clientEndpoint;
    public final InetSocketAddress serverEndpoint;
    public final Object requestContext;
    /** Serves the entry once the server said it is not modified; null until then. */
    public ServeFromCacheHandler fromCache;

    public NormalCacheHandler(ConnectionCallback request, ResponseListener2 listener, CacheEngine cache,
                              ProxyResponse cached, InetSocketAddress clientEndpoint,
                              InetSocketAddress serverEndpoint, Object requestContext) {
        super(request, listener);
        this.cache = cache;
        this.cached = cached;
        this.clientEndpoint = clientEndpoint;
        this.serverEndpoint = serverEndpoint;
        this.requestContext = requestContext;
        addValidators();
    }

    /** Makes the request conditional on what the cache holds, unless the client did so itself. */
    public void addValidators() {
        HttpResponse stored = cached == null ? null : cached.getHeaders();
        if (request == null || stored == null || stored.getHeaders() == null) {
            return;
        }
        Headers2 requestHeaders = request.getHeaders();
        String etag = stored.getHeaders().getFirst(Headers2.HeaderName.ETAG);
        if (etag != null && requestHeaders.getFirst(Headers2.HeaderName.IF_NONE_MATCH) == null) {
            requestHeaders.setHeader(Headers2.HeaderName.IF_NONE_MATCH, etag);
        }
        String lastModified = stored.getHeaders().getFirst(Headers2.HeaderName.LAST_MODIFIED);
        if (lastModified != null && requestHeaders.getFirst(Headers2.HeaderName.IF_MODIFIED_SINCE) == null) {
            requestHeaders.setHeader(Headers2.HeaderName.IF_MODIFIED_SINCE, lastModified);
        }
    }

    @Override
    public void onHeaders(HttpResponse response) {
        if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 304 && cached != null) {
            logger.debug("Not modified, serving cache entry {}", cached.getUrl());
            fromCache = new ServeFromCacheHandler(cache, request, cached, clientEndpoint, serverEndpoint);
        }
        super.onHeaders(response);
    }

    /** The 304 answer itself does not reach the client. */
    @Override
    public boolean isPaused() {
        return fromCache != null;
    }

    @Override
    public boolean fillDownstream(ProxyRequest downstream) throws IOException {
        return fromCache == null || fromCache.fillDownstream(downstream);
    }
}

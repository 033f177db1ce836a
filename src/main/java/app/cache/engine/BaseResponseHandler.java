package app.cache.engine;

import java.io.IOException;

import ab.RequestInfo;
import app.account.Account2;
import app.accounts.AccountStateException;
import app.cache2.RequestCache;
import app.model.Preferences;
import bb.RequestContextHolder;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * A handler the cache engine runs for one request: it looks the request up and answers with a
 * {@link ProxyResponse} that tells the proxy whether to serve the cached copy, refresh it or go to
 * the network.
 */
public abstract class BaseResponseHandler {
    public final CacheEngine engine;
    public final RequestInfo requestInfo;
    public final ma.HandlerConfig context;

    public BaseResponseHandler(RequestInfo requestInfo, ma.HandlerConfig context, CacheEngine engine) {
        this.requestInfo = requestInfo;
        this.context = context;
        this.engine = engine;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public abstract ProxyResponse handleRequest(RequestContextHolder rcx, Account2 account, Preferences pref)
            throws IOException, AccountStateException;

    /**
     * Marks the request's cache entry as being revalidated, so that the refreshed answer replaces
     * it instead of being stored beside it.
     */
    public void prepareRefresh() {
        try {
            RequestCache.CacheEntry entry = engine.getHandleRegistry().getHandle(requestInfo.getHandle());
            entry.revalidating = true;
        } catch (NotFoundException e) {
            // no entry registered for this request: nothing to mark
        }
    }
}

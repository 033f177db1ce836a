package app.cache.engine;

import ab.RequestInfo;
import app.cache2.ResponseBody2;
import app.headers.HttpResponse;

/**
 * The answer of a cache lookup: whether the request may be cached, whether a cached copy exists
 * (compressed, in the proxy's terms) and whether it must be refreshed (stale), the body file and,
 * for a refresh, the validators of the cached copy. {@link #getTimestamp()} is the cache handle the
 * entry is registered under while the request runs.
 */
public class ProxyResponse {
    public final RequestInfo requestInfo;
    /** True when the origin can be reached for this request. */
    public final boolean online;
    public boolean cacheable = false;
    public boolean stale = false;
    public boolean storeEnabled = true;
    public boolean passthrough = false;
    /** The length of the cached body file (0 when nothing may be stored). */
    public long bodyLength = 0L;
    /** Path of the cached body file. */
    public String url;
    /** The cached (or built) response head that answers the request, when there is one. */
    public HttpResponse headers;
    /** Body bytes of a response the engine built itself (canned or configured). */
    public byte[] builtBody;
    public ValidatorPair body;
    public ResponseBody2 responseBody;

    public ProxyResponse(RequestInfo requestInfo, boolean online) {
        this.requestInfo = requestInfo;
        this.online = online;
    }

    public long getTimestamp() {
        return requestInfo == null ? 0L : requestInfo.getHandle();
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean getCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean getStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public boolean isStoreEnabled() {
        return storeEnabled;
    }

    public void setStoreEnabled(boolean storeEnabled) {
        this.storeEnabled = storeEnabled;
    }

    public boolean getPassthrough() {
        return passthrough;
    }

    public long getExpiry() {
        return bodyLength;
    }

    public void setBodyLength(long bodyLength) {
        this.bodyLength = bodyLength;
    }

    /** The length of the cached body, as recorded by {@link #setBodyLength(long)}. */
    public long getBodyLength() {
        return bodyLength;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HttpResponse getHeaders() {
        return headers;
    }

    public void setHeaders(HttpResponse headers) {
        this.headers = headers;
    }

    public byte[] getBuiltBody() {
        return builtBody;
    }

    public void setBuiltBody(byte[] builtBody) {
        this.builtBody = builtBody;
    }

    public ValidatorPair getBody() {
        return body;
    }

    public void setBody(ValidatorPair body) {
        this.body = body;
    }

    public ResponseBody2 getResponseBody() {
        return responseBody;
    }

    /** The cached body the request is answered with (or revalidated against). */
    public void setResponseBody(ResponseBody2 responseBody) {
        this.responseBody = responseBody;
    }

    /** True when the cache holds a body for this request. */
    public boolean hasCachedBody() {
        return builtBody != null || (responseBody != null && responseBody.exists());
    }

    @Override
    public String toString() {
        return "ProxyResponse[handle=" + Long.toHexString(getTimestamp()) + " cacheable=" + cacheable
                + " cached=" + hasCachedBody() + " stale=" + stale + " body=" + url + "]";
    }
}

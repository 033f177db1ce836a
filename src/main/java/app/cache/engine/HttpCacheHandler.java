package app.cache.engine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import ab.RequestInfo;
import app.account.Account2;
import app.accounts.AccountStateException;
import app.headers.ConnectionCallback;
import app.headers.Headers2.HeaderName;
import app.headers.HttpEngine;
import app.headers.HttpRequest;
import app.headers.HttpResponse;
import app.model.Preferences;
import app.problemreport.ConnectionState;
import app.stats4.HandleStatistic;
import app.stats4.StatTracker;
import app.database.tables.DomainStatisticTable;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

/**
 * The request handler of the cache service: answers an HTTP request from the {@link CacheEngine}
 * when its cached copy is fresh, revalidates a stale copy with the origin (a 304 answer serves the
 * cached body), and otherwise fetches the request from the origin and stores the answer when it may
 * be stored. Every answer counts in the preferences' statistics: a request served from the cache
 * counts as a hit with the size of the body it saved.
 */
public class HttpCacheHandler {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(HttpCacheHandler.class.getName());

    public final CacheEngine engine;
    /** The account the cached entries are kept under. */
    public final Account2 account;
    public final Preferences preferences;
    /** The engine's connection statistics: every answer's bytes go there (the data-usage tables). */
    public final ConnectionState connectionState;
    /** The request timings by account (a request is timed on its handle, its bytes are the timing's value). */
    public final StatTracker timings;
    public volatile long timeoutMs = 60_000L;

    /** Request headers that are not sent on to the origin as the client sent them. */
    public static final HeaderName[] HOP_BY_HOP = {
            HeaderName.IF_NONE_MATCH, HeaderName.IF_MODIFIED_SINCE, HeaderName.CONNECTION,
            HeaderName.PROXY_CONNECTION, HeaderName.KEEP_ALIVE, HeaderName.TRANSFER_ENCODING,
            HeaderName.CONTENT_LENGTH};

    public HttpCacheHandler(CacheEngine engine, Account2 account, Preferences preferences, ConnectionState connectionState,
                            StatTracker timings) {
        this.engine = engine;
        this.account = account;
        this.preferences = preferences;
        this.connectionState = connectionState;
        this.timings = timings;
    }

    /**
     * The cache bits of a request (see {@link app.cache2.CacheFlags}): no-cache and no-store from
     * its Cache-Control (or Pragma: no-cache).
     */
    public static int requestFlagsOf(ConnectionCallback request) {
        int flags = 0;
        String cc = request.getHeaders().getFirst(HeaderName.CACHE_CONTROL);
        if (cc != null) {
            for (String directive : cc.split(",")) {
                String d = directive.trim().toLowerCase();
                if (d.equals("no-cache")) {
                    flags |= 4;
                } else if (d.equals("no-store")) {
                    flags |= 8;
                }
            }
        }
        String pragma = request.getHeaders().getFirst("Pragma");
        if (pragma != null && pragma.toLowerCase().contains("no-cache")) {
            flags |= 4;
        }
        return flags;
    }

    /** Answers the request for the URL (the full URL the request line names). */
    public HttpResponse handle(ConnectionCallback request, String url)
            throws IOException, ParseException, TimeoutException {
        long handle = engine.getContext().getCacheHandle();
        RequestInfo info = new RequestInfo(handle, url, request, requestFlagsOf(request), 0);
        ProxyResponse res = null;
        HttpResponse answer = null;
        boolean fromOrigin = false;
        HandleStatistic timing = new HandleStatistic(handle);
        timing.setUrl(url);
        if (timings != null) {
            timings.startStatistic(timing);
        }
        try {
            if (!engine.getSettings().isCachingDisabled()) {
                res = engine.lookup(info, account, preferences);
            }
        } catch (AccountStateException | RuntimeException e) {
            LOG.warn("Cache lookup failed: url=" + url, e);
        }
        try {
            if (res != null && res.getCacheable() && !res.getStale()) {
                if (res.getBuiltBody() != null && res.getHeaders() != null) {
                    HttpResponse built = res.getHeaders();
                    built.setBody(res.getBuiltBody());
                    recordHit(built);
                    return answer = built;
                }
                // only a GET is answered with a cached body
                if (res.hasCachedBody() && res.getUrl() != null && "GET".equals(request.getRequestLine().getMethod())) {
                    HttpResponse cached = readCached(res.getUrl());
                    if (cached != null) {
                        recordHit(cached);
                        return answer = cached;
                    }
                }
            }
            fromOrigin = true;
            return answer = fetch(request, url, info, res);
        } finally {
            engine.releaseHandle(handle);
            long received = answer == null ? 0 : answer.getHeaderText().length() + (answer.getBody() == null ? 0 : answer.getBody().length);
            if (answer != null) {
                recordUsage(connectionState, request, java.net.URI.create(url).getHost(), received,
                        request.getHeaderString().length() + (request.getBody() == null ? 0 : request.getBody().length),
                        fromOrigin || answer.getBody() == null ? 0 : answer.getBody().length,
                        ConnectionType.WIFI, DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED);
            }
            if (timings != null && account != null) {
                // offline: answered from the cache without the origin
                timings.endWithValue(timing, "bytes", Long.toString(received), timings.createContext(account,
                        answer != null, !fromOrigin, request.getRequestLine().getMethod(), null, null, ConnectionType.WIFI), null);
            }
        }
    }

    /**
     * Records a finished request in the connection statistics: under its host, with the referer
     * whose site the usage rows go under (none: the untracked domain), with the bytes
     * received and the request's bytes, and the body bytes the cache answered (what the usage tables
     * keep as bytes_from_cache_total, the data saved); a request off Wi-Fi takes the dual-transport
     * win, if one is pending.
     */
    public static void recordUsage(ConnectionState statistics, ConnectionCallback request, String host, long received,
                                   long sent, long fromCache, ConnectionType type, DomainStatisticTable.BondingMode bondingMode) {
        if (statistics == null || host == null) {
            return;
        }
        String referer = request == null ? null : request.getHeaders().getFirst(HeaderName.REFERER);
        // the fields recordDtRequest fills, and the bytes from the cache in the slot the connection
        // statistics hand on to the usage tables as such (bytesUsed, StatAggregate.bytesRead); the
        // slot after the bytes is the operating mode (recordDnsStat logs it so): the proxy's, as the
        // RequestManager names it when it makes its cache engine and the usage tables default to
        statistics.recordStats(host, host, referer != null ? referer : "", host, "", received, 0L, sent, 0L, false, false,
                "PROXY", false, type, null, false, 0, "", 0, false, fromCache, null, null, 0L, 0L, 0L, 0L, false, false, 0,
                0L, 0, 0, 0L, 0L, 0L, type, statistics.consumeDtWinner(type), 0, bondingMode, 0, false, false, false);
    }

    /** The cached response whose body file is given: its stored head and its body. */
    public static HttpResponse readCached(String bodyPath) throws IOException {
        File body = new File(bodyPath);
        File header = headerFileOf(body);
        if (!header.exists() || !body.exists()) {
            return null;
        }
        try {
            HttpResponse cached = new HttpResponse(header);
            cached.setBody(Files.readAllBytes(body.toPath()));
            // the request metadata is the cache's own: the answer goes without it
            cached.getHeaders().clearHeader(HeaderName.MOBO_REQUEST_URL);
            cached.getHeaders().clearHeader(HeaderName.MOBO_REQUEST_METHOD);
            return cached;
        } catch (ParseException e) {
            LOG.warn("Unreadable cached headers: " + header, e);
            return null;
        }
    }

    public static File headerFileOf(File bodyFile) {
        String name = bodyFile.getName();
        String key = name.endsWith(".body") ? name.substring(0, name.length() - ".body".length()) : name;
        return new File(bodyFile.getParentFile(), key + ".responseheaders");
    }

    public final void recordHit(HttpResponse cached) {
        long saved = cached.getBody() == null ? 0 : cached.getBody().length;
        engine.getStatistics().hitCount.incrementAndGet();
        if (preferences != null) {
            preferences.getStatistics().recordRequest(true, saved);
        }
    }

    /**
     * Sends the request to the origin. A stale cached copy with validators makes it conditional; a
     * 304 answer refreshes the stored head and serves the cached body. A storable 200 answer is
     * written into the cache.
     */
    public final HttpResponse fetch(ConnectionCallback request, String url, RequestInfo info, ProxyResponse res)
            throws IOException, ParseException, TimeoutException {
        String method = request.getRequestLine().getMethod();
        // the client's headers go along; its own validators, hop-by-hop headers and length do not
        HttpRequest origin = new HttpRequest(method, url, request.getHeaderString(), request.getBody());
        for (HeaderName name : HOP_BY_HOP) {
            origin.getRequestData().getHeaders().clearHeader(name);
        }
        if (request.getBody() != null) {
            origin.getRequestData().getHeaders().setHeader(HeaderName.CONTENT_LENGTH, Integer.toString(request.getBody().length));
        }
        boolean conditional = false;
        if (res != null && res.getStale() && res.getBody() != null && res.hasCachedBody()) {
            ValidatorPair validators = res.getBody();
            if (validators.getEntityTag() != null) {
                origin.getRequestData().getHeaders().setHeader(HeaderName.IF_NONE_MATCH, validators.getEntityTag());
                conditional = true;
            }
            if (validators.getLastModified() != null) {
                origin.getRequestData().getHeaders().setHeader(HeaderName.IF_MODIFIED_SINCE, validators.getLastModified());
                conditional = true;
            }
        }
        HttpResponse response;
        try {
            response = origin.execute(timeoutMs, HttpEngine.RequestOption.FORCE_ORIGIN, HttpEngine.RequestOption.NO_AUTO_REDIRECT);
        } finally {
            origin.close();
        }
        int code = response.getStatusLine().getStatusCode();
        if (response.getBody() != null
                && response.getHeaders().getFirst(HeaderName.TRANSFER_ENCODING) != null) {
            // the body was read whole: the answer goes on with its length instead of chunks
            response.getHeaders().clearHeader(HeaderName.TRANSFER_ENCODING);
            response.getHeaders().setHeader(HeaderName.CONTENT_LENGTH, Integer.toString(response.getBody().length));
        }
        if (conditional && code == 304) {
            HttpResponse cached = readCached(res.getUrl());
            if (cached != null) {
                // the cached copy is fresh again from now: its head is stored anew
                for (HeaderName name : new HeaderName[] {HeaderName.CACHE_CONTROL, HeaderName.EXPIRES, HeaderName.ETAG, HeaderName.DATE}) {
                    String value = response.getHeaders().getFirst(name);
                    if (value != null) {
                        cached.getHeaders().setHeader(name, value);
                    }
                }
                store(info.getHandle(), res, cached, cached.getBody());
                recordHit(cached);
                return cached;
            }
            // the validators were the cache's own and the cached copy is gone: ask again without them
            return fetch(request, url, info, null);
        }
        if (preferences != null) {
            preferences.getStatistics().recordRequest(false, 0L);
        }
        if (res != null && res.getCacheable() && res.isStoreEnabled() && code == 200 && "GET".equals(method)
                && (info.getRequestFlags() & 8) == 0 && !engine.isNotCacheable(response)) {
            store(info.getHandle(), res, response, response.getBody());
        }
        return response;
    }

    /** Writes the response into the entry whose body file the lookup named. */
    public final void store(long handle, ProxyResponse res, HttpResponse response, byte[] body) {
        if (res.getUrl() == null) {
            return;
        }
        File bodyFile = new File(res.getUrl());
        engine.beginWrite(handle, headerFileOf(bodyFile), bodyFile);
        byte[] bytes = body == null ? new byte[0] : body;
        response.getHeaders().setHeader(HeaderName.CONTENT_LENGTH, Integer.toString(bytes.length));
        response.getHeaders().clearHeader(HeaderName.TRANSFER_ENCODING);
        // the stored head names its request, as the engine's header updates expect
        response.getHeaders().setHeader(HeaderName.MOBO_REQUEST_URL, res.getRequestInfo().getUrl());
        response.getHeaders().setHeader(HeaderName.MOBO_REQUEST_METHOD, "GET");
        String headerText = response.getHeaderText();
        // the request metadata is the cache's own: the answer goes without it
        response.getHeaders().clearHeader(HeaderName.MOBO_REQUEST_URL);
        response.getHeaders().clearHeader(HeaderName.MOBO_REQUEST_METHOD);
        if (engine.writeEntry(handle, ByteBuffer.wrap(bytes), true) != bytes.length) {
            engine.closeEntry(handle, bytes.length, false, false, true);
            return;
        }
        engine.commitHeaders(handle, headerText, res.getRequestInfo().getUrl(), "GET");
        engine.commitEntry(handle);
        engine.closeEntry(handle, bytes.length, false, false, false);
    }
}

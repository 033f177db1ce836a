/*
 * Decides how a proxied request is answered from an on-disk cache. handleRequest checks whether
 * the request is cacheable, builds a cache key, opens the entry and registers its handle. On a
 * miss it sends a configured or canned not-found response. On a hit it works out whether the
 * cached copy is stale and attaches validators for a conditional refresh. The helpers below feed
 * that decision, and hasNonZeroContentLength leaves its parsed value in the contentLength field,
 * so each handler instance carries state from one request.
 */
package app.cache.engine;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlUtils;

import ab.RequestInfo;
import bb.RequestContextHolder;
import app.account.Account2;
import app.account.AppUtils;
import app.cache.CacheKey;
import app.cache2.RequestCache.CacheEntry;
import app.cache2.CacheFlags;
import app.cache2.CacheLocation;
import app.cache2.CacheUpdater;
import app.cache2.CacheUtils;
import app.cache2.CacheabilityChecker;
import app.cache2.CannedPostChecker;
import app.cache2.FileResponseBody;
import app.cache2.FreshnessInfo;
import app.cache2.ReloadWindow;
import app.cache2.RequestHeaderWriter;
import app.cache2.RequestMetadataResponse;
import fb.StaleEntryValidator;
import app.model.Preferences;
import app.headers.ConnectionCallback;
import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;
import app.accounts.AccountStateException;
import wa.CannedResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Relies on the base class for getRequestInfo() and the engine field, which supply the current
 * request and the cache engine used by every method here.
 */
public class CacheRequestHandler extends BaseResponseHandler {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheRequestHandler.class.getName());
    /**
     * A second logger that handleRequest writes to only when it catches a ConfigurationException,
     * in addition to LOG.
     */
    public static final ne.Log2 fallbackLog = ne.LogFactory.getLogger(CacheRequestHandler.class);

    /**
     * Written by hasNonZeroContentLength: null when the cached Content-Length is missing or not an
     * integer. handleRequest reads it right afterwards and compares it with the body length of the
     * response message.
     */
    public Integer contentLength = null;

    /**
     * Forwards all three arguments to the base class and keeps no state of its own.
     */
    public CacheRequestHandler(CacheEngine localEngine, RequestInfo requestInfo, ma.HandlerConfig context) {
        super(requestInfo, context, localEngine);
    }


    /**
     * Treats the whole 3xx range as a redirect: 300 and 304 count, 299 and 400 do not.
     */
    public static boolean isRedirect(HttpResponse resp) {
        int code = resp.getStatusLine().getStatusCode();
        return ((code >= 300) &&
                (code < 400));

    }


    /**
     * Returns false when the cached header file and the cached body differ in age
     * by more than the configured threshold, so that the entry gets reloaded.
     */
    public static boolean isBodyAndHeaderConsistent(CacheEntry entry, AppConfig config, boolean checkBody) {
        // The check runs only when the age-difference check is enabled for checkBody, the entry
        // has a complete body and a primary header file exists; otherwise the entry counts as
        // consistent.
        if (CacheEntry.isAgeDifferenceCheckEnabled(checkBody) && entry.hasCompleteBody()
                && entry.getStorage() != null && entry.getStorage().getPrimaryFile() != null) {
            long bodyModTime = entry.getBodyLastModified();
            long headerModTimeFile = entry.getStorage().getPrimaryFile().lastModified();
            if (LOG.isDebugEnabled())
                LOG.debug("isResponseBodyAndHeaderConsistent: lookupKey=" + entry.getLookupKey() + " headerLastMod=" + headerModTimeFile + " bodyLastMod=" + bodyModTime);

            // The threshold comes from the global configuration, not from the AppConfig passed in.
            // For example, with a threshold of 5000, a body stamped 10000 and a header stamped
            // 3000 differ by 7000, so the entry is reloaded.
            long ageDiffThreshold = MoboConfigInstance.get().getGlobal().getCachedResponseFilesAgeDifferenceThreshold();
            if (Math.abs(bodyModTime - headerModTimeFile) > ageDiffThreshold) {
                LOG.warn("Force reload: lookup_key=" + entry.getLookupKey() +
                        " url=" + entry.getUrl() +
                        " header_last_modified=" + headerModTimeFile +
                        " body_last_modified=" + bodyModTime +
                        " age_threshold=" + ageDiffThreshold);
                return false;
            }
        }
        return true;
    }

    @Override
    public ProxyResponse handleRequest(final RequestContextHolder rcx, final Account2 account, final Preferences pref) throws IOException, AccountStateException {
        // isUp holds the result of isAccountExcluded with the online flag. The rest of the method
        // uses it to pick the log level, to decide whether an uncacheable request gets a canned
        // answer, and to decide when freshness must be checked.
        boolean isUp = engine.getAccountLookup().isAccountExcluded(account, !engine.getContext().isOffline());
        RequestInfo requestInfo = getRequestInfo();
        final ProxyResponse respMsg = new ProxyResponse(requestInfo, isUp);
        final CacheabilityChecker checker = new CacheabilityChecker(pref);
        // The same checker is then asked for a max-age override, which applyMaxAgeOverride may
        // replace before freshness is computed.
        respMsg.setCacheable(checker.isRequestCacheable(engine.getContext(), account, getRequestInfo().getUrl(), getRequestInfo().getRequest(), getRequestInfo().getRequest().getBodyText(), getRequestInfo().getRequestFlags()));
        Long maxAgeOverride = checker.getMaxAgeOverride();
        try {
            boolean isCannedPost = CannedPostChecker.isCannedPost(account, getRequestInfo().getUrl(), getRequestInfo().getRequest(), getRequestInfo().getRequest().getBodyText(), getRequestInfo().getRequestFlags());
            AppConfig config = AppUtils.getAppFor(account);

            // The cache path runs unless the account is not up and the request is a canned POST.
            // That case falls to the else branch, which ends by throwing NotFoundException.
            if (isUp || !isCannedPost) {
                // An uncacheable request is counted and marked as uncached. When isUp is false, a
                // canned not-found is written into respMsg and the message is flagged cacheable
                // again afterwards. Either way the method returns without touching the cache.
                if (!respMsg.isCacheable()) {
                    rcx.uncacheableCount.incrementAndGet();
                    engine.getContext().markUncached(account.getUid());
                    if (!isUp) {
                        LOG.warn("Request not cachable: acct=" + account + " handle=" + Long.toHexString(getRequestInfo().getHandle()) + " url=" + getRequestInfo().getUrl() + " isUp=" + isUp);
                        ResponseSender.sendCannedResponse(account, getRequestInfo().getRequest(), respMsg, CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequestInfo().getUrl(), engine, pref);
                        respMsg.setCacheable(true);
                    }
                    return respMsg;
                }
                rcx.cacheableCount.incrementAndGet();

                // Lookup/create cache entry
                LOG.trace("build key...");
                CacheKey cacheKey = new CacheKey(account, getRequestInfo().getUrl(), getRequestInfo().getRequest(), account.getLabel(), config);
                // This string form of the key opens the entry on disk and appears in the miss log.
                String lookupKey = cacheKey.toString();
                CacheLocation location = CacheEngineImpl.openEntry(engine.getCacheRoot(), account, lookupKey, getRequestInfo().getUrl());
                // The location may have no file. The body length is set only when the file exists,
                // and it is 0 under a never-cache preference.
                if (location.getFile() != null) {
                    // set body file name into the response message
                    respMsg.setUrl(location.getFile().getAbsolutePath());
                    if (location.getFile().exists())
                        respMsg.setBodyLength(CacheEngineImpl.isNeverCache(pref) ? 0 : location.getFile().length());
                }

                FileResponseBody body = new FileResponseBody(location.getFile());

                // The request comment is stored only when comments are enabled in the engine
                // context; otherwise null is passed.
                CacheEntry entry = new CacheEntry(account, cacheKey, location, body, engine.getContext().getCacheGeneration(), respMsg.getTimestamp(), getRequestInfo().getUrl(), engine.getContext().isCommentEnabled() ? getRequestInfo().getRequest().getComment() : null);
                // The handle is registered under the response timestamp. It is released near the
                // end if the response turns out stale.
                engine.getHandleRegistry().addHandle(respMsg.getTimestamp(), entry, pref);

                RequestHeaderWriter.writeConditionalHeaders(getRequestInfo().getHeaders(), entry);


                // A one-element array serves as an out-parameter that applyRequestConfig can set.
                // It is later read as requireServerAuth[0] when deciding on a refresh and when
                // calling StaleEntryValidator.
                boolean[] requireServerAuth = {false};
                RequestConfigApplier.applyRequestConfig(account, config, getRequestInfo().getSyncMode(), getRequestInfo().getUrl(), true,
                        isUp, requireServerAuth, engine.getContext().getSessionState());
                // Must run before the hit branch because cfgMaxAge is passed into FreshnessInfo.
                Long cfgMaxAge = applyMaxAgeOverride(config, account, maxAgeOverride, pref);
                // no entry in the cache
                if (entry.getResponse() == null) {
                    rcx.missCount.incrementAndGet();
                    String url = getRequestInfo().getUrl();
                    // Outside debug logging, the URL is shortened to at most 256 characters to
                    // keep info and warn lines bounded.
                    String msg = "Cache MISS: acct=" + account + " handle=" + Long.toHexString(getRequestInfo().getHandle()) + " key=" + lookupKey + " url=" + (!LOG.isDebugEnabled() ? org.apache.commons.lang3.StringUtils.abbreviate(url, 256) : url) + " isUp=" + isUp;
                    if (isUp) {
                        LOG.info(msg);
                    } else {
                        LOG.warn(msg);
                        LOG.warn("Request headers: " + getRequestInfo().getHeaders());
                    }
                    // Unlike the earlier call, this one passes false as the second argument. A
                    // true result marks the response stale and sends no not-found response at all.
                    if (engine.getAccountLookup().isAccountExcluded(account, false)) {
                        respMsg.setStale(true);
                    } else {
                        try {
                            boolean responded = false;
                            // 1. configured response for a GET
                            try {
                                // NotFoundException serves as control flow here: a non-GET skips
                                // this step, and a missing GET config is thrown by the lookup.
                                // Either way the next step is tried.
                                if (!getRequestInfo().getRequest().getStatusLine().getMethod().equals("GET")) {
                                    throw new NotFoundException("Request not a GET");
                                }
                                CachedRequestConfig requestConfig = config.getCache().getGetConfig(config.isUrlIgnoreCase(), getRequestInfo().getUrl(), getRequestInfo().getHeaders());
                                HttpResponse resp = requestConfig.getNotFoundResponse().getResponse(getRequestInfo().getUrl(), getRequestInfo().getRequest(), account.getUid());
                                ResponseSender.sendCustomResponse(account, respMsg, resp, getRequestInfo().getUrl(), pref, engine.getContext().getCacheGeneration(), engine.getHandleRegistry());
                                if (LOG.isDebugEnabled())
                                    LOG.debug("Returning custom response: url=" + getRequestInfo().getUrl() + " resp=" + resp);
                                responded = true;
                            } catch (NotFoundException e) {
                                // no further config needed
                            }

                            // 2. configured response for anything that is not a GET
                            if (!responded) {
                                try {
                                    // A GET that reached this point had no GET config, so it is
                                    // steered straight to the canned response.
                                    if (getRequestInfo().getRequest().getStatusLine().getMethod().equals("GET")) {
                                        throw new NotFoundException("No config for request");
                                    }
                                    CachedRequestConfig requestConfig = config.getCache().getPostConfig(config.isUrlIgnoreCase(), getRequestInfo().getUrl(), getRequestInfo().getHeaders(), getRequestInfo().getRequest().getBodyText());
                                    HttpResponse resp = requestConfig.getNotFoundResponse().getResponse(getRequestInfo().getUrl(), getRequestInfo().getRequest(), account.getUid());
                                    ResponseSender.sendCustomResponse(account, respMsg, resp, getRequestInfo().getUrl(), pref, engine.getContext().getCacheGeneration(), engine.getHandleRegistry());
                                    if (LOG.isDebugEnabled())
                                        LOG.debug("Returning custom response: url=" + getRequestInfo().getUrl() + " resp=" + resp);
                                    responded = true;
                                } catch (NotFoundException e) {
                                    // no further config needed
                                }
                            }

                            // 3. canned response
                            if (!responded) {
                                ResponseSender.sendCannedResponse(account, getRequestInfo().getRequest(), respMsg, CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequestInfo().getUrl(), engine, pref);
                            }
                        } catch (ParseException e) {
                            LOG.error("Error constructing response: url=" + getRequestInfo().getUrl(), e);
                            ResponseSender.sendCannedResponse(account, getRequestInfo().getRequest(), respMsg, CannedResponse.CANNED_RESPONSE_NOTFOUND, getRequestInfo().getUrl(), engine, pref);
                        }
                    }
                } else {
                    // cache HIT
                    if (MoboConfigInstance.get().getGlobal().isReturnCachedHeaders()) {
                        // Use the persisted response headers
                        respMsg.setHeaders(entry.getResponse());
                    }

                    // Storing stays enabled unless the never-cache preference applies.
                    respMsg.setStoreEnabled(!CacheEngineImpl.isNeverCache(pref));

                    final CacheFlags flags = new CacheFlags(getRequestInfo().getRequestFlags());
                    final ReloadWindow reloadWindow = engine.getReloadWindow();
                    // The reload window is updated from the request flags before its state is read
                    // in the condition below.
                    reloadWindow.updateReloadWindow(flags, config);

                    // Evaluation runs when the account is not up, or when neither the no-cache
                    // flag nor the reload window applies, and only when never-cache is off. For
                    // example, an up account sending no-cache goes to the else branch and is
                    // marked stale.
                    if ((!isUp || (!flags.isNoCache() && !reloadWindow.isInReloadWindow())) && !CacheEngineImpl.isNeverCache(pref)) {
                        // && binds tighter than ||, so this means ALWAYS_FRESH mode, or a not-up
                        // account whose preference allows stale content. In both cases the entry
                        // is served without a freshness check.
                        if (pref.getMode() == Preferences.CacheMode.ALWAYS_FRESH || !isUp && pref.isStale()) {
                            // Nothing to do
                            rcx.noRefreshCount.incrementAndGet();
                            respMsg.setStale(false);
                            if (LOG.isDebugEnabled())
                                LOG.debug("needRefresh=false, isUp=" + isUp + " readCacheMode=" + pref.getMode());
                        } else {
                            HttpResponse cachedResponse = entry.getResponse();
                            // The header file's modification time counts as 0 when the location
                            // has no header file.
                            FreshnessInfo fInfo = new FreshnessInfo(getRequestInfo().getRequest(), cachedResponse, flags, location.getHeaderFile() == null ? 0 : location.getHeaderFile().lastModified(), account, getRequestInfo().getUrl(), cfgMaxAge, config, engine.getContext().isAgeCheckEnabled(), engine.getContext().getFreshnessPolicy());
                            entry.setFreshness(fInfo);

                            boolean fresh = fInfo.isFresh();
                            // Reads as !fresh || (requireServerAuth && forceServerAuthOnline), so
                            // an entry that is fresh still needs a refresh when server
                            // authorisation is required and forced online.
                            boolean needRefresh = !fresh || requireServerAuth[0] && config.isForceServerAuthOnline();
                            needRefresh = needRefresh || isUp && (flags.isNoCache() || reloadWindow.isInReloadWindow());

                            if (LOG.isDebugEnabled()) LOG.debug("CacheValidation: isFresh=" + fInfo.isFresh() + " needServerAuth=" + requireServerAuth[0] + " isForceServerAuthOnline=" + config.isForceServerAuthOnline());
                            // Header and body files that are out of step force a refresh before
                            // any validator logic runs.
                            if (!isBodyAndHeaderConsistent(entry, config, engine.getContext().isAgeCheckEnabled())) {
                                needRefresh = true;
                            } else {
                                // hasNonZeroContentLength is evaluated first in this expression,
                                // so contentLength is always refreshed from the cached response
                                // before the length comparison below.
                                boolean needValidators = hasNonZeroContentLength(cachedResponse) || fInfo.hasValidators() || isSelfRedirect(account, cachedResponse);
                                if (needValidators && !location.getFile().exists()) {
                                    needRefresh = true;
                                } else if (needValidators && (contentLength != null) && (contentLength != respMsg.getBodyLength())) {
                                    needRefresh = true;
                                } else {
                                    // A stale entry that StaleEntryValidator accepts is counted as
                                    // a hit and served as is. In every other case, including an
                                    // entry that needs no refresh, the ETag/Last-Modified pair
                                    // becomes the body for a conditional request.
                                    if (needRefresh && StaleEntryValidator.validate(engine.getContext(), account, location.getHeaderFile(), fInfo, pref, requireServerAuth[0])) {
                                        rcx.hitCount.incrementAndGet(); //hit
                                        needRefresh = false;
                                    } else {
                                        // Provide etag and last-modified validators for a conditional refresh
                                        String eTag = fInfo.getEtag();
                                        String lastModifiedDate = fInfo.getLastModified();
                                        ValidatorPair pair = new ValidatorPair(eTag, lastModifiedDate);
                                        respMsg.setBody(pair);
                                    }
                                    if (needRefresh) {
                                        // revalidate prepares the refresh and returns the flag it
                                        // was given, so needRefresh stays true here.
                                        needRefresh = revalidate(needRefresh, account, config, pref, getRequestInfo().getRequest(), entry.getResponse(), location.getFile());
                                    }
                                }
                            }

                            respMsg.setStale(needRefresh);
                            if (LOG.isDebugEnabled())
                                LOG.debug("needRefresh = " + needRefresh + " eTag = " + fInfo.getEtag() + " lastModifiedDate = " + fInfo.getLastModified());
                            // A modified freshness result puts the entry back on its handle.
                            if (fInfo.isModified()) {
                                engine.getHandleRegistry().restoreHandle(respMsg.getTimestamp(), entry);
                            }

                            // Headers are written only when no refresh is needed, a cached
                            // response exists, it carries no request info, and header storage
                            // exists but is incomplete.
                            if (!(needRefresh ||
                                    entry.getResponse() == null ||
                                    CacheUtils.hasMoboRequestInfo(entry) ||
                                    entry.getHeaderStorage() == null ||
                                    entry.getHeaderStorage().isComplete())) {
                                try {
                                    // Store the updated headers of the cached entry
                                    CacheUpdater updater = new CacheUpdater(location.getHeaderFile(), entry.getHeaderStorage().getFile());
                                    updater.writeDelta(new RequestMetadataResponse(getRequestInfo().getRequest().getStatusLine().getMethod(), entry.getResponse(), entry));
                                    entry.setHeadersUpdated(true);

                                    engine.getHandleRegistry().restoreHandle(respMsg.getTimestamp(), entry);
                                } catch (ParseException e) {
                                    // A parse failure is only logged. The entry is not flagged as
                                    // updated, and the response is still returned.
                                    LOG.warn("Error parsing headers: " + entry.getResponse().toString(), e);
                                }
                            }
                        }
                    } else {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Force reload: " + getRequestInfo().getUrl() + " isUp=" + isUp + " getForceReload=" + flags.isNoCache() + " measure-only mode=" + CacheEngineImpl.isNeverCache(pref) + " inReloadWindow=" + reloadWindow.isInReloadWindow());
                        respMsg.setStale(true);
                    }
                }

                // A stale response will be refetched, so the cache handle registered earlier is
                // released.
                if (respMsg.getStale())
                    engine.releaseHandle(respMsg.getTimestamp());  // we no longer need this handle
                LOG.trace("set resp...");
                // The body is taken from the location in every cache-path outcome, hit or miss,
                // stale or not.
                respMsg.setResponseBody(location.getResponseBody());
                return respMsg;
            } else {
                // Handle canned POST
                CacheUtils.loadAppExtender(account);          // Try to initialise the extender instance
                throw new NotFoundException("No AppExtender for acct=" + account);
            }
        } catch (ConfigurationException e) {
            LOG.error("OCRH.handleRequest", e);
            fallbackLog.error(e.getMessage(), e);
            return respMsg;
        } catch (NotFoundException e) {
            LOG.error("OCRH.handleRequest", e);
            return respMsg;
        }
    }


    /**
     * Calls the base class's prepareRefresh and returns needRefresh unchanged; the result depends
     * only on that argument.
     */
    public final boolean revalidate(boolean needRefresh, Account2 account, AppConfig config, Preferences pref, ConnectionCallback request_getRequest, HttpResponse cachedResponse, File file) {
        prepareRefresh();
        return needRefresh;
    }


    /**
     * Only GET requests are looked up, with the request comment as the third lookup argument. A
     * NotFoundException from the lookup returns maxAge unchanged.
     */
    public final Long applyMaxAgeOverride(AppConfig config, Account2 account, Long maxAge, Preferences pref) {
        if (getRequestInfo().getRequest().getStatusLine().getMethod().equals("GET")) {
            try {
                CachedRequestConfig requestConfig = config.getCache().getGetConfig(config.isUrlIgnoreCase(), getRequestInfo().getUrl(), getRequestInfo().getRequest().getComment());
                // Clearing the freshness window to 0 happens in every cache mode, before the mode
                // check.
                if (requestConfig.isClearFreshnessWindow()) {
                    engine.getContext().setFreshnessWindow(account, 0L);
                }

                // Only INTELLIGENTLY_FRESH replaces the incoming value with the configured
                // max-age; other modes keep the checker's override.
                if (pref.getMode() == Preferences.CacheMode.INTELLIGENTLY_FRESH) {
                    // use the configured max-age
                    maxAge = requestConfig.getMaxAge();
                    if (LOG.isDebugEnabled())
                        LOG.debug("Max-age override configured: request=" + getRequestInfo().getUrl() + " maxAgeOverride=" + maxAge);
                }
            } catch (NotFoundException e) {
                // NOOP
            }
        }
        return maxAge;
    }

    public final boolean isSelfRedirect(Account2 account, HttpResponse resp) {
        if (isRedirect(resp)) {
            String location = resp.getHeaders().getFirst(HeaderName.LOCATION);
            if (location != null) {
                // Constructing a URL tests whether Location is absolute. A MalformedURLException
                // is taken to mean it is relative.
                try {
                    new URL(location);
                } catch (MalformedURLException e) {
                    // resolve a relative location against the request url
                    try {
                        // A relative Location such as /login is resolved against the request URL,
                        // taking its scheme and host. If even that fails, the response is not a
                        // self-redirect.
                        location = new URL(new URL(getRequestInfo().getUrl()), location).toString();
                    } catch (MalformedURLException e2) {
                        return false;
                    }
                }
                // The resolved target is compared with the request URL under the account's URL
                // rules. Only a same-origin match counts.
                boolean redirectToSelf = UrlUtils.isSameOriginWithRules(getRequestInfo().getUrl(), account.getUrlObjects(), location);
                if (redirectToSelf) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for HEAD requests.
     */
    public final boolean isHeadRequest() {
        return  (getRequestInfo().getRequest().getStatusLine().getMethod().equals("HEAD"));
    }

    /**
     * A 200 GET with Content-Length 512 returns true. A value of 0, a 3xx status, a HEAD request
     * or a missing header returns false.
     */
    public final boolean hasNonZeroContentLength(HttpResponse resp) {
        String len = resp.getHeaders().getFirst(HeaderName.CONTENT_LENGTH);
        // The field is reset before parsing so that a value from an earlier call never survives.
        // Integer.valueOf(null) throws NumberFormatException, which leaves it null.
        contentLength = null;
        try {
            contentLength = Integer.valueOf(len);
        } catch (NumberFormatException e) {
            // NOOP
        }
        // Redirects and HEAD responses may come without content
        return  (len != null && contentLength != null && contentLength != 0 && !isRedirect(resp) && !isHeadRequest());
    }
}

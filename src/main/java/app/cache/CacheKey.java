package app.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.slf4j.Logger;

import app.account.Account2;
import app.core.Preconditions2;
import app.core.StringUtils2;
import app.core.TextUtils2;
import app.headers.ConnectionCallback;
import app.headers.Headers2;

/**
 * Calculates an MD5 sum for a Cache key based on the Account and Query info.
 *
 */
public class CacheKey {

    public final static Logger LOG = MoboLogger.INSTANCE.getLogger(CacheKey.class.getName());

    public final MessageDigest digest;
    public String key, requestBody, requestHeaders, requestUrl;

    public static boolean useHexDigest = false;

    public CacheKey(Account2 account, String requestUrl, ConnectionCallback connectionParams, String baseHref,
                    AppConfig appConfig) {
        try {
            this.digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Error getting MD5 digest.", e);
        }
        key = computeKey(account, requestUrl, connectionParams, baseHref, appConfig);
    }

    /** Adds the upper-cased text to the digest. */
    public final void updateDigest(String toUpdate) {
        // Upper-casing makes the key case-insensitive for every string fed in, including headers.
        digest.update(toUpdate.toUpperCase().getBytes(TextUtils2.UTF8));
    }

    /** Adds only the host and port of the given URL to the digest. */
    public final void updateDigestWithHostPort(String toUpdate) {
        try {
            URL url = new URL(toUpdate);
            // getPort gives -1 when the URL has no explicit port, so "host:-1" and "host:443" give
            // different keys.
            updateDigest(url.getHost() + ":" + url.getPort());
        } catch (MalformedURLException e) {
            // A bad URL adds nothing to the digest rather than failing the key.
            LOG.error("Bad URL given: " + toUpdate, e);
        }
    }

    /** Returns an empty String if there is no body. */
    public String getRequestBody() {
        return requestBody == null ? "" : requestBody;
    }

    /** Returns an empty String if there are no headers. */
    public String getRequestHeaders() {
        return requestHeaders == null ? "" : requestHeaders;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Computes an MD5 checksum of the important data about the query
     */
    public final String computeKey(Account2 account, String queryURL, ConnectionCallback params, String baseHref, AppConfig appConfig) {

        ConnectionCallback connCallback;

        /* Work on a copy of the connection params, falling back to
         * the original ones if the copy can't be made. */
        try {
            // Filters below may change the callback, so a copy keeps the caller's request
            // untouched.
            connCallback = new ConnectionCallback(params.getRawRequest());
            connCallback.setBody(params.getBody());
        } catch (Exception exc) {
            // an unparsable raw request (ParseException, thrown sneakily by the parser)
            connCallback = params;
        }

        /* Apply filter, if any, to headers and body */
        Headers2 filteredHeaders = null;
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        try {
	        // GET and other methods use different filter configs; only POST-style lookups also see
	        // the form parameters.
	        if (connCallback.getRequestLine().getMethod().equalsIgnoreCase("GET")) {
				connCallback = appConfig.getCache().getGetConfig(appConfig.isUrlIgnoreCase(),
                    		connCallback.getUrl(), connCallback.getRawRequest()).apply(connCallback);
                filteredHeaders = connCallback.getHeaders();
	        } else {
				connCallback = appConfig.getCache().getPostConfig(appConfig.isUrlIgnoreCase(),
	            	connCallback.getUrl(), connCallback.getRawRequest(), connCallback.getBodyText())
	            	.apply(connCallback);
                filteredHeaders =  connCallback.getHeaders();
	        }
        } catch (NotFoundException e) {
			// No filter configured
        } catch (ParseException pe) {
            LOG.error("Unable to apply request filter: " + connCallback.getRequestLine(), pe);
        }

        // The host and port are digested only for URLs outside the account's allowed set, so
        // allowed hosts share entries.
        if (appConfig.isAllowHostPortInLookupKey()) {
            // Not allowed & not the same site => include host:port in cache lookup
            if (!UrlUtils.isAllowedUrl(account.getUrl(), account.getUrlObjects(), queryURL)) {
                updateDigestWithHostPort(queryURL);
            }
        } else if (appConfig.isAllowHostPortInLookupKeySiteRoot()) {
            if (UrlUtils.extractFile(queryURL).equals("/") && !UrlUtils.isAllowedUrl(account.getUrl(), account.getUrlObjects(), queryURL)) {
                // Site root: include host:port in cache lookup for "/" if not allowed
                updateDigestWithHostPort(queryURL);
            }
        }
        // Order of updates is part of the key; reordering changes every stored key and orphans
        // existing cache entries.
        updateDigest(connCallback.getUrl()); // path
        if (account.isIncludeSubfolders()) {
            updateDigest(baseHref);
        }
        updateDigest(connCallback.getRequestLine().getMethod()); // method, e.g. GET

        // Set up headers.
        Headers2 filteredHeadersNreqccs = filteredHeaders != null ? filteredHeaders : connCallback.getHeaders().copy();

        // Filter configured field(s) out of the headers.
        CacheLookupConfig cacheLookupConfig = null;
        try {
            cacheLookupConfig = appConfig.getCache().getCacheLookup();
        } catch (NotFoundException nfe) {
        }

        // The app-level lookup config wins; the global one is the fallback.
        if (cacheLookupConfig == null)
            cacheLookupConfig = config.getCacheLookup();
        if (cacheLookupConfig != null) {
            // remove individual headers
            String[] filters = cacheLookupConfig.getFilteredHeaders();
            for (String headerKey : filters) {
                filteredHeadersNreqccs.removeHeaderNormalized(headerKey, false);
            }
        }
        // Clear the accept headers for a multi language cache, else drop all accept* headers
        if (config.getMultiLanguageCache()) {
            filteredHeadersNreqccs.clearHeader(Headers2.HeaderName.ACCEPT);
            filteredHeadersNreqccs.clearHeader(Headers2.HeaderName.ACCEPT_CHARSET);
            filteredHeadersNreqccs.clearHeader(Headers2.HeaderName.ACCEPT_ENCODING);
            filteredHeadersNreqccs.clearHeader(Headers2.HeaderName.ACCEPT_RANGES);
        } else {
            // Prefix removal drops every accept* header, wider than the four cleared in the
            // multi-language branch.
            filteredHeadersNreqccs.removeHeadersWithPrefix("accept", false);
        }

        filteredHeadersNreqccs.removeHeadersWithPrefix("ua-", false);
        filteredHeadersNreqccs.removeHeadersWithPrefix("x-android-", false);

        if (connCallback.getBody() != null && connCallback.getBody().length > 0) {
            // The body goes in raw, not upper-cased like the text fields.
            digest.update(connCallback.getBody());
        }

        updateDigest(filteredHeadersNreqccs.toString());

        // digest() also resets the digest, so a second computeKey on this instance starts clean.
        String keyHash = digestToString(digest.digest());
        storeRequestInfo(connCallback.getUrl(), filteredHeadersNreqccs, connCallback.getBody(), keyHash);
        return keyHash;
    } 

    public final String digestToString(byte[] digest) {
        // A static flag, so switching it changes key format for all instances and misses prior
        // entries.
        if (useHexDigest)
            return toHex(digest);
        else
            return StringUtils2.encode(digest);
    }
    
    public final String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte eachByte : bytes) {
            // Masks as two hex digits per byte, so 16 MD5 bytes give 32 characters.
            sb.append(String.format("%02x", eachByte));
        }
        return sb.toString();
    }

    /**
     * Keeps the request URL and, when diagnostics are on, the headers and form body.
     */
    public final void storeRequestInfo(String url, Headers2 headers2, byte[] body, String cacheKey) {

        requestUrl = url;

        // Headers and body are kept only for diagnostics; otherwise the getters return empty
        // strings.
        if (Preconditions2.isDebug() || LOG.isDebugEnabled()) {
            // CRLF is escaped so the value fits on one log line.
            requestHeaders = headers2.toString().replaceAll("\r\n", "\\r\\n");
            if (body != null) {
                String contentTypes = headers2.getFirst(Headers2.HeaderName.CONTENT_TYPE);
                // Only form-encoded bodies are kept as text; other bodies could be binary.
                if (contentTypes != null && contentTypes.matches("(?i).*application/x-www-form-urlencoded.*")) {
                    // Form post.
                    requestBody = new String(body, TextUtils2.UTF8).replaceAll("\r\n", "\\r\\n");
                }
            }
        }
    }

    @Override
    public String toString() {
        return key;
    }
    
}

/*
 * Holds the settings for one application and answers request-matching questions against them.
 * Query methods pass the verb, URL and body to the cache settings when they are set, or walk the
 * pending-write and refresh rule arrays in order and return the first rule that matches. Each of
 * these matchers gets the shared isUrlIgnoreCase flag, so one case rule covers every lookup.
 * Setters fill the object, and validate() then checks it, throwing IllegalArgumentException at the
 * first bad setting.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.UrlPattern;

import app.headers.ConnectionCallback;
import app.headers.HeaderUtil;
import app.headers.HttpDate;

import java.io.Serializable;
import java.text.ParseException;

import app.core.Preconditions2;

public class AppConfig implements MoboConfigBase {

    private static final long serialVersionUID = 1324270371654563950L;

    private static final String PREAMBLE = "name";

    private ExtenderConfig extender;

    /**
     * Starts as an empty array, so validate() can loop over it without a null check when no
     * aliases are configured. validate() requires each entry to pass UrlPattern.isValidUrl.
     */
    private String[] hostAliases = new String[0];

    @Deprecated
    private String lastMod;
    private String name;

    @Deprecated
    private AppConfigId id = new AppConfigId();

    private AppConfigId configId = new AppConfigId();
    /**
     * validate() rejects null here, so calling setSync(null) makes the config fail validation.
     */
    private CrawlConfig sync = new CrawlConfig();
    /**
     * May be null. The query methods that check it then throw NotFoundException or answer false.
     */
    private CacheConfig cache;

    /**
     * When this is null, getTestObj() falls back to MoboConfigInstance.getName() if isDetectConfig
     * is set, and throws otherwise.
     */
    private String testObj = null;
    private int offlineTestInterval = 10;

    private int testInterval = 300;
    private int testAttempts = 3;
    private String browser = "IE";
    private int cacheEngineTestInterval = 300;
    private long testTimeout = 20000;
    private String testType = "HTTP";

    private long minFreshTime = 0;

    /**
     * Passed into every CacheConfig, RequestMatcherConfig, WriteRequestConfig and RefreshConfig
     * match call made here.
     */
    private boolean isUrlIgnoreCase = true;

    private boolean pendingWritesEnabled = true;
    /**
     * Stays true until setPendingWritesEnabled is called. While it is true and
     * Preconditions2.isSupported() holds, getPendingWritesEnabled() answers true no matter what
     * the flag above holds.
     */
    private boolean pendingWritesEnabledUseDefaultValue = true;

    private boolean isDetectConfig = false;

    /**
     * Null means there are no write rules: the lookups return null and isMobolized skips this
     * step. Array order matters, because the first matching rule wins.
     */
    private WriteRequestConfig[] pendingWrites;

    private boolean includeSubdomains = false;

    private boolean autoRestart = true;

    /**
     * Null means the post body is never ignored.
     */
    private RequestMatcherConfig[] ignorePostBodyDuringLookup;

    private boolean usernameInLookupKey = false;

    /**
     * Compared case-sensitively by isWhitelistedVerb. A request with one of these verbs counts as
     * mobolized even when no rule matches it.
     */
    private String[] whitelistedVerbs = { "GET", "HEAD", "PROPFIND", "GETLIB" };

    private boolean isUsernameIgnoreCase = true;

    private boolean forceServerAuthOnline = false;

    private boolean forceServerAuthDuringFreshTime = true;

    /**
     * The getters combine these three flags. reauthenticateAllRequests turns on both forced-auth
     * answers, and forceServerAuthOnline also turns on the fresh-time answer.
     */
    private boolean reauthenticateAllRequests = false;

    /**
     * Scanned in array order, and the first matching rule is returned.
     */
    private RefreshConfig[] refreshOnRequest;

    private boolean namespaceProcessingDisabled = false;

    private boolean allowHostPortInLookupKey = true;

    private boolean allowHostPortInLookupKeySiteRoot = true;

    /**
     * Exact, case-sensitive search, so "get" does not match "GET". A null verb or a null list
     * answers false.
     */
    private boolean isWhitelistedVerb(String verb) {
        if (verb == null || whitelistedVerbs == null) {
            return false;
        }

        for (String s : whitelistedVerbs) {
            if (verb.equals(s)) {
                return true;
            }
        }

        return false;
    }

    public String getBrowser() {
        return browser;
    }

    /**
     * Throws instead of returning null, so callers can use the result without a null check.
     */
    public CacheConfig getCache() throws NotFoundException {
        if (cache == null) {
            throw new NotFoundException("No cache config defined: " + name);
        }
        return cache;
    }

    public int getCacheEngineTestInterval() {
        return cacheEngineTestInterval;
    }

    /**
     * Goes to the POST rules whatever the verb is, unlike getCachedRequestConfig, which sends an
     * exact "GET" to the GET rules.
     */
    public CachePostConfig getCachePostConfig(String verb, String url, String body) throws NotFoundException {

        if (cache == null) {
            throw new NotFoundException("No CachedPosts configured");
        }

        return cache.getPostConfig(isUrlIgnoreCase, verb, url, body);
    }

    public CachedRequestConfig getCachedRequestConfig(String verb, String url, String body) throws NotFoundException, ParseException {

        // Throws when there is no cache, or when the cache has neither GET nor POST rules. A cache
        // that has only one kind of rule still reaches the lookup below.
        if (cache == null || (cache.getGets() == null && cache.getPosts() == null)) {
            throw new NotFoundException("No Cache config for app: " + name);
        }

        // The verb argument picks the lookup. Only an exact "GET" goes to the GET rules; every
        // other method, including lower case "get", goes to the POST rules.
        String reqVerb = verb;
        if ("GET".equals(reqVerb)) {
            return cache.getGetConfig(isUrlIgnoreCase, verb, url);
        }

        return cache.getPostConfig(isUrlIgnoreCase, verb, url, body);
    }

    /**
     * The NotFoundException from the lookup is caught here, so when no post rule matches, the
     * caller gets null and one line is written to standard error.
     */
    public WriteRequestConfig.WriteResponseConfig getCannedPostConfig(String verb, String url, String body) throws NotFoundException {
        WriteRequestConfig.WriteResponseConfig cp = null;
        try {
            cp = cache.getPostConfig(isUrlIgnoreCase, verb, url, body).getCannedResponse();
        } catch (NotFoundException ex) {
            System.err.println("Canned post config not found for: " + verb);
        }
        return cp;
    }

    public AppConfigId getConfigId() {
        return configId;
    }

    public ExtenderConfig getExtender() {
        return extender;
    }

    public String[] getHostAliases() {
        return hostAliases;
    }

    @Deprecated
    public AppConfigId getId() {
        return id;
    }

    public RequestMatcherConfig[] getIgnorePostBodyDuringLookup() {
        return ignorePostBodyDuringLookup;
    }

    public boolean getIncludeSubdomains() {
        return includeSubdomains;
    }

    public long getMinFreshTime() {
        return minFreshTime;
    }

    public String getName() {
        return name;
    }

    public int getOfflineTestInterval() {
        return offlineTestInterval;
    }

    public WriteRequestConfig[] getPendingWrites() {
        return pendingWrites;
    }

    /**
     * The && binds before ?:. Example: isSupported() is true and the setter was never called, so
     * the result is true even if pendingWritesEnabled is false. After
     * setPendingWritesEnabled(false), the result is false. When isSupported() is false, the stored
     * flag is returned.
     */
    public boolean getPendingWritesEnabled() {
        return Preconditions2.isSupported() && pendingWritesEnabledUseDefaultValue ? true : pendingWritesEnabled;
    }

    /**
     * Wraps the request in a ConnectionCallback, takes the URL and raw body back from it, and
     * defers to the three-argument overload for the rule scan.
     */
    public RefreshConfig getRefreshConfig(String appTimeStamp, String method, String url, byte[] body) throws ParseException {
        ConnectionCallback conn = new ConnectionCallback(appTimeStamp, method, url, body);

        return getRefreshConfig(method, conn.getUrl(), conn.getRawBody());
    }

    public RefreshConfig[] getRefreshOnRequest() {
        return refreshOnRequest;
    }

    /**
     * Uses the callback's body text and URL with the same GET/POST routing as
     * getCachedRequestConfig. A NotFoundException from that lookup, such as when no cache is set,
     * reaches the caller.
     */
    public WriteRequestConfig.ReplacementValuesConfig[] getReplacementValuesConfig(String verb, ConnectionCallback conn) throws NotFoundException, ParseException {
        String bodyText = conn.getBodyText();

        CachedRequestConfig req = this.getCachedRequestConfig(verb, conn.getUrl(), bodyText);

        return req.getReplacements();
    }

    public CrawlConfig getSync() {
        return sync;
    }

    public int getTestAttempts() {
        return testAttempts;
    }

    public int getTestInterval() {
        return testInterval;
    }

    /**
     * Example: with testObj null and isDetectConfig true, this returns
     * MoboConfigInstance.getName(). With both unset, it throws NotFoundException.
     */
    public String getTestObj() throws NotFoundException {
        if (testObj == null) {
            if (isDetectConfig) {
                return MoboConfigInstance.getName();
            }
            throw new NotFoundException("No test object specified.");

        }

        return testObj;
    }

    public long getTestTimeout() {
        return testTimeout;
    }

    /**
     * testType starts as "HTTP", so this throws only after setTestType(null).
     */
    public String getTestType() throws NotFoundException {
        if (testType == null) {
            throw new NotFoundException("No test type set for: " + name);
        }

        return testType;
    }

    /**
     * Returns a copy of the array, so changing the result leaves the stored list unchanged.
     */
    public String[] getWhitelistedVerbs() {
        return whitelistedVerbs.clone();
    }

    public WriteRequestConfig getWriteRequestConfig(String method, ConnectionCallback conn) {

        return getWriteRequestConfig(method, conn.getUrl(), conn.getRawBody());
    }

    /**
     * Answers true as soon as one rule matches the method, URL and domain. Null rules answer
     * false.
     */
    public boolean ignorePostBodyDuringLookup(String method, String resUrl, String domain, String postBody) {
        if (ignorePostBodyDuringLookup == null) {
            return false;
        }

        for (RequestMatcherConfig config : ignorePostBodyDuringLookup) {
            if (config.isMatch(isUrlIgnoreCase, method, resUrl, domain)) {
                return true;
            }
        }

        return false;
    }

    public boolean isAllowHostPortInLookupKey() {
        return allowHostPortInLookupKey;
    }

    public boolean isAllowHostPortInLookupKeySiteRoot() {
        return allowHostPortInLookupKeySiteRoot;
    }

    public boolean isAutoRestart() {
        return autoRestart;
    }

    public boolean isCachedPost(String verb, ConnectionCallback conn, CachePostConfig[] cpcndCfg) {

        return isCachedPost(verb, conn.getUrl(), conn.getBodyText(), cpcndCfg);
    }

    /**
     * Passes null as the holder, so the matched config is not reported back.
     */
    public boolean isCachedPost(String verb, String urlPre, String postBody) {

        return isCachedPost(verb, urlPre, postBody, null);
    }

    /**
     * Answers whether a post rule matches. When cpcndCfg has at least one slot, the matched
     * CachePostConfig is written to slot 0 as a second result. With no cache or no match, this
     * returns false and leaves the slot untouched, because the exception comes before the write.
     */
    public boolean isCachedPost(String verb, String urlPre, String postBody, CachePostConfig[] cpcndCfg) {
        CachePostConfig cp = null;

        try {
            if (cache != null) {
                cp = cache.getPostConfig(isUrlIgnoreCase, verb, urlPre, postBody);
            } else {
                return false;
            }

            if (cpcndCfg != null && cpcndCfg.length > 0) {
                cpcndCfg[0] = cp;
            }
        } catch (NotFoundException ex) {
            return false;
        }
        return true;
    }

    /**
     * True only when a post rule matches, that rule has a canned response, and the canned response
     * has a handler. A missing cache or no match answers false.
     */
    public boolean isCannedPost(String verb, String url, String body) {
        WriteRequestConfig.WriteResponseConfig cp = null;
        boolean isCp = false;
        try {
            if (cache != null) {
                cp = cache.getPostConfig(isUrlIgnoreCase, verb, url, body).getCannedResponse();
                if (cp != null && cp.getHandler() != null) {
                    isCp = true;
                }
            }
        } catch (NotFoundException ex) {
            // no post config: not a canned post
        }

        return isCp;
    }

    public boolean isDetectConfig() {
        return isDetectConfig;
    }

    public boolean isForceServerAuthDuringFreshTime() {
        // Example: forceServerAuthDuringFreshTime false, forceServerAuthOnline false and
        // reauthenticateAllRequests true gives true.
        return forceServerAuthDuringFreshTime || forceServerAuthOnline || reauthenticateAllRequests;
    }

    public boolean isForceServerAuthOnline() {
        return forceServerAuthOnline || reauthenticateAllRequests;
    }

    /**
     * Checks run in order: cache, write rules, refresh rules, verb whitelist. The rule matchers
     * get a leading true and no method, so only the whitelist looks at the verb. Example: a PUT
     * whose URL matches no rule gives false, while an unmatched GET gives true.
     */
    public boolean isMobolized(String verb, String urlPre, String body) {
        if ((cache != null) && cache.isMobolized(isUrlIgnoreCase, urlPre, body)) {
            return true;
        }

        if (pendingWrites != null) {
            for (WriteRequestConfig wrc : pendingWrites) {
                if (wrc.isMatch(true, isUrlIgnoreCase, urlPre, body, null)) {
                    return true;
                }
            }
        }

        if (refreshOnRequest != null) {
            for (RefreshConfig rrc : refreshOnRequest) {
                if (rrc.isMatch(true, isUrlIgnoreCase, urlPre, body, null)) {
                    return true;
                }
            }
        }

        if (isWhitelistedVerb(verb)) {
            return true;
        }

        return false;
    }

    public boolean isModified(HttpDate lastModified) {
        throw new NullPointerException();
    }

    public boolean isNamespaceProcessingDisabled() {
        return namespaceProcessingDisabled;
    }

    /**
     * With no cache set, no resource counts as page navigation.
     */
    public boolean isPageNavigation(String resourceName) {
        if (cache != null) {
            return cache.isPageNavigation(resourceName, isUrlIgnoreCase);
        } else {
            return false;
        }
    }

    public boolean isReauthenticateAllRequests() {
        return reauthenticateAllRequests;
    }

    public boolean isUrlIgnoreCase() {
        return isUrlIgnoreCase;
    }

    public boolean isUsernameIgnoreCase() {
        return isUsernameIgnoreCase;
    }

    public boolean isUsernameInLookupKey() {
        return usernameInLookupKey;
    }

    public void setAllowHostPortInLookupKey(boolean allowHostnameInLookupKey) {
        allowHostPortInLookupKey = allowHostnameInLookupKey;
    }

    public void setAllowHostPortInLookupKeySiteRoot(boolean allowHostnameInLookupKeySiteRoot) {
        allowHostPortInLookupKeySiteRoot = allowHostnameInLookupKeySiteRoot;
    }

    public void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public void setCache(CacheConfig cache) {
        this.cache = cache;
    }

    public void setCacheEngineTestInterval(int cacheEngineTestInterval) {
        this.cacheEngineTestInterval = cacheEngineTestInterval;
    }

    public void setConfigId(AppConfigId configId) {
        this.configId = configId;
    }

    public void setDetectConfig(boolean isDetect) {
        this.isDetectConfig = isDetect;
    }

    public void setExtender(ExtenderConfig extender) {
        this.extender = extender;
    }

    public void setForceServerAuthDuringFreshTime(boolean forceServerAuthDuringFreshTime) {
        this.forceServerAuthDuringFreshTime = forceServerAuthDuringFreshTime;
    }

    public void setForceServerAuthOnline(boolean forceServerAuthOnline) {
        this.forceServerAuthOnline = forceServerAuthOnline;
    }

    public void setHostAliases(String[] hostAliases) {
        this.hostAliases = hostAliases;
    }

    @Deprecated
    public void setId(AppConfigId id) {
        this.id = id;
    }

    public void setIgnorePostBodyDuringLookup(RequestMatcherConfig[] ignorePostBodyDuringLookup) {
        this.ignorePostBodyDuringLookup = ignorePostBodyDuringLookup;
    }

    public void setIncludeSubdomains(boolean include) {
        this.includeSubdomains = include;
    }

    public void setLastModified(HttpDate lastModified) {
        throw new NullPointerException();
    }

    public void setMinFreshTime(long minFreshTime) {
        this.minFreshTime = minFreshTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespaceProcessingDisabled(boolean namespaceProcessingDisabled) {
        this.namespaceProcessingDisabled = namespaceProcessingDisabled;
    }

    public void setOfflineTestInterval(int offlineTestInterval) {
        this.offlineTestInterval = offlineTestInterval;
    }

    public void setPendingWrites(WriteRequestConfig[] pendingWrites) {
        // Stores a shallow copy of the array, so later changes to the caller's array do not change
        // the rule list.
        this.pendingWrites = pendingWrites.clone();
    }

    public void setPendingWritesEnabled(boolean pendingWritesEnabled) {
        // Clearing the default flag first makes the explicit value win in getPendingWritesEnabled
        // from now on.
        pendingWritesEnabledUseDefaultValue = false;
        this.pendingWritesEnabled = pendingWritesEnabled;
    }

    public void setReauthenticateAllRequests(boolean reauthenticateAllRequests) {
        this.reauthenticateAllRequests = reauthenticateAllRequests;
    }

    public void setRefreshOnRequest(RefreshConfig[] refreshOnRequest) {
        // Stores a shallow copy of the array, so the caller's array can change without affecting
        // lookups.
        this.refreshOnRequest = refreshOnRequest.clone();
    }

    public void setSync(CrawlConfig sync) {
        this.sync = sync;
    }

    public void setTestAttempts(int testAttempts) {
        this.testAttempts = testAttempts;
    }

    public void setTestInterval(int testInterval) {
        this.testInterval = testInterval;
    }

    public void setTestObj(String testObj) {
        this.testObj = testObj;
    }

    public void setTestTimeout(long testTimeout) {
        this.testTimeout = testTimeout;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public void setUrlIgnoreCase(boolean ignoreCase) {
        this.isUrlIgnoreCase = ignoreCase;
    }

    public void setUsernameIgnoreCase(boolean usernameIgnoreCase) {
        this.isUsernameIgnoreCase = usernameIgnoreCase;
    }

    public void setUsernameInLookupKey(boolean usernameInLookupKey) {
        this.usernameInLookupKey = usernameInLookupKey;
    }

    public void setWhitelistedVerbs(String[] whitelistedVerbs) {
        this.whitelistedVerbs = whitelistedVerbs.clone();
    }

    /**
     * Checks name, id, sync, cache, host aliases and pending writes, in that order, and stops at
     * the first failure.
     */
    @Override
    public void validate() {
        if (name == null) {
            throw new IllegalArgumentException("Name is not set: app=" + name);
        }

        if (id != null) {
            id.validate();
        }

        if (sync == null) {
            throw new IllegalArgumentException("Crawl data is not set: app=" + name);
        }

        sync.validate();

        if (cache != null) {
            cache.validate();
        }

        for (String host : hostAliases) {
            if (!UrlPattern.isValidUrl(host)) {
                throw new IllegalArgumentException("Invalid host alias: " + host + " app=" + name);
            }
        }

        if (pendingWrites != null) {
            for (WriteRequestConfig wrc : pendingWrites) {
                wrc.validate();
            }
        }
    }

    /**
     * Plain case-sensitive string comparison: any text other than the stored value counts as
     * modified.
     */
    public boolean isModified(String lastModified) {
        if (lastMod.equals(lastModified)) {
            return false;
        }
        return true;
    }

    public void setLastModified(String lastModified) {
        lastMod = lastModified;

    }

    /**
     * Returns null before building the callback when there are no write rules.
     */
    public WriteRequestConfig getWriteRequestConfig(String appTimeStamp, String method, String resUrl, byte[] postBody) throws ParseException {

        if (pendingWrites == null) {
            return null;
        }

        ConnectionCallback conn = new ConnectionCallback(appTimeStamp, method, resUrl, postBody);

        return getWriteRequestConfig(method, conn.getUrl(), conn.getRawBody());
    }

    /**
     * The body bytes are turned into text by HeaderUtil.bytesToString before matching, and a null
     * body stays null. The rules are tried in array order, and null means none matched.
     */
    public RefreshConfig getRefreshConfig(String method, String url, byte[] postBody) {

        if (refreshOnRequest == null) {
            return null;
        }

        String body = postBody != null ? HeaderUtil.bytesToString(postBody) : null;

        for (RefreshConfig rrc : refreshOnRequest) {
            if (rrc.isMatch(isUrlIgnoreCase, method, url, body)) {
                return rrc;
            }
        }

        return null;
    }

    /**
     * Same scan as getRefreshConfig, but over the write rules: the first match in array order is
     * returned, and null means none matched.
     */
    public WriteRequestConfig getWriteRequestConfig(String method, String resUrl, byte[] postBody) {

        if (pendingWrites == null) {
            return null;
        }

        String body = postBody != null ? HeaderUtil.bytesToString(postBody) : null;

        for (WriteRequestConfig wrc : pendingWrites) {
            if (wrc.isMatch(isUrlIgnoreCase, method, resUrl, body)) {
                return wrc;
            }
        }

        return null;
    }

    /**
     * Holds one import name, written by setImport and read by getImportName.
     */
    public static class ExtenderConfig implements Serializable {

        private static final long serialVersionUID = -713452593989283248L;

        private String importName;

        public String getImportName() {
            return importName;
        }

        public void setImport(String name) {
            importName = name;
        }
    }

    /**
     * Each constant carries the display string given in its constructor, read back through
     * getName().
     */
    public static enum AppConfigName {
        GENERIC("Generic"), MOSS2007("MOSS2007"), MOSS2010("MOSS2010"), MOSS2003("MOSS2003"), MSOPORTAL("MSOPortal"), MSOWA("MSOWA"), SALESFORCE(
                "Salesforce"), MSCRM("MSCRM"), GOOGLEMAPS("GoogleMaps"), GOOGLEDOCS("GoogleDocs"), TECHCRUNCH("TechCrunch"), LATIMES(
                "LATimes"), NYTIMES("NYTimes"), BING("Bing"), YMAPS("Ymaps"), CSOD("CSOD"), PULSE("Pulse");

        private final String name;

        private AppConfigName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    };

}

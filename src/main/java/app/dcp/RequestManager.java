/*
 * Decides how each proxied connection is handled and keeps the shared state those decisions read.
 * createHandler first refreshes the server-quota flag, then handleCachedRequest looks the request
 * up in the cache engine and picks a start path such as pass-through, serve from network, serve
 * from cache, revalidate or write to cache. Each path takes a RequestHandler from
 * acquireRequestHandler, and releaseHandler later puts it back into passHandlerPool for reuse.
 * ClientConnection objects are pooled the same way through acquireDcpHandler and remove.
 * Forwarding to the compression proxy is decided by shouldForwardRequest, which goes through
 * isForwardingAllowed and a time-based backoff that onError arms after a streak of errors and
 * onFinish clears. Zero-byte tunnel closes toggle hosts on a saved whitelist, and a blacklist
 * overrides it.
 */
package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.ProxiedServerException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.problemreport.ConnectionState;
import app.bandwidth.ConnectionPool;
import app.problemreport.Lifecycle;

import client.ClientContext;

import app.core.CacheMode2;
import app.core.ConnectionManager;
import app.core.DateUtils;
import app.activation.NetworkUtils2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.core.VpnController;
import app.cache.engine.CacheEngine;
import app.cache.engine.ProxyResponse;
import app.cache.engine.RequestRouter;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;
import app.dns2.NetworkController;
import app.cache3.BitrateManager;
import app.cache3.CacheSettings;
import app.bandwidth.SelectionHandler;
import app.bandwidth.SelectionRegistry;
import app.bandwidth.SocketManager;
import app.cache2.DcpCacheState;
import objectstore.ObjectStoreException;
import app.account.Account2;
import ab.RequestInfo;
import session.SessionTracker;
import vpn.auth.EventBus2;
import app.events.EventLog;
import app.accounts.VpnManager;
import app.files.io.CsvFileManagerApi;

/**
 * Serves as the callback target for four interfaces at once, so handlers it creates get this same
 * instance back as their request listener, proxy connector and cookie or tunnel watcher.
 */
public class RequestManager implements CookieWatcher, RequestCallbacks, ProxyConnector, TunnelListener {

    /**
     * Static, so the mode is shared by every instance; PASSTHROUGH_ONLY skips the cache entirely,
     * while WRITE_TO_CACHE and READ_FROM_CACHE override the normal freshness rules in
     * handleCachedRequest.
     */
    public static CacheMode2 debugMode = CacheMode2.NORMAL;
    public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(RequestManager.class.getSimpleName());
    /**
     * Stays null until initCacheEngine succeeds; handleCachedRequest and acquireRequestHandler
     * check for null before using it.
     */
    public CacheEngine cacheEngine;
    /**
     * Idle ClientConnection objects, filled by remove and drained by acquireDcpHandler; pool
     * access is wrapped in synchronized blocks on the queue itself.
     */
    public final Queue dcpHandlerPool = new ConcurrentLinkedQueue();
    /**
     * Idle RequestHandler objects of every kind, not only pass-through ones: acquireRequestHandler
     * polls it and releaseHandler refills it.
     */
    public final Queue passHandlerPool = new ConcurrentLinkedQueue();
    /**
     * Filled only while trace logging is on, so with trace off it stays empty.
     */
    public final Queue deployedHandlers = new ConcurrentLinkedQueue();
    /**
     * Source of the id given to each newly built ClientConnection; it only grows, so ids are not
     * reused when pooled connections are reused.
     */
    public final AtomicInteger handlerCount = new AtomicInteger();
    public final AtomicInteger passHandlersCreated = new AtomicInteger();
    /**
     * Errors since the last success; onError compares it with the configured threshold and
     * onFinish sets it back to zero.
     */
    public final AtomicLong consecutiveDcpErrors = new AtomicLong(0);
    public final AddressResolver appContext;
    /**
     * Package names for which acquireDcpHandler applies the forced foreground app; an empty set
     * skips that lookup.
     */
    public final ConcurrentSkipListSet fgAppPackages = new ConcurrentSkipListSet();
    public final HashSet whitelistHosts = new HashSet();
    public final HashSet blacklistHosts = new HashSet();
    public final ConnectionState requestFactory;
    public final SocketManager handlerContext;
    public final CacheSettings proxyCore;
    public final BitrateManager dcpRequestListener;
    public final PreferenceApi settings;
    public final ConnectionManager forwardingFilter;
    public final ProxyTracker dcpForwardingPolicy;
    public ConnectionPool connectionPool;
    /**
     * Epoch milliseconds at which a forwarding backoff ends; zero means no backoff is armed. Every
     * read and write goes through backoffLock.
     */
    public long dcpBackoffUntil = 0;
    public final Object backoffLock = new Object();
    /**
     * Recomputed on every createHandler call as "server quota remaining is above zero"; the quota
     * methods do nothing while it is false.
     */
    public boolean serverQuotaExceeded = false;
    public boolean verboseLogging = true;
    public final ClientContext requestGate;

    public final Lifecycle dcpHandlerFactory;
    public SessionTracker cacheResponseStore;
    public final UiHelper cacheManager;
    public EventBus2 dcpContextFactory;
    public final EventLog outsideProtocolFactory;
    public final VpnManager authProviderRegistry;
    public final CryptoHelperAPI cryptoHelper;
    public final FeatureManager cacheEngineConfig;
    public final CsvFileManagerApi requestTracker;
    public final VpnController proxyStatus;

    /**
     * dcpRequestListener and settings are taken from appContext rather than from parameters.
     */
    public RequestManager(SocketManager handlerContext, ConnectionState requestFactory, AddressResolver appContext,
                          CacheSettings proxyCore, ConnectionManager forwardingFilter, ProxyTracker dcpForwardingPolicy,
                          ConnectionPool connectionPool, ClientContext requestGate, Lifecycle dcpContextProvider,
                          SessionTracker httpResponseCache, UiHelper cacheStatusManager, EventBus2 dcpContextFactory,
                          VpnManager authProviderRegistry, EventLog outsideProtocolFactory, CryptoHelperAPI cryptoHelper,
                          FeatureManager cacheEngineConfig, CsvFileManagerApi requestTracker, VpnController proxyStatus) {

        this.appContext = appContext;
        this.handlerContext = handlerContext;
        this.requestFactory = requestFactory;
        this.proxyCore = proxyCore;
        this.dcpRequestListener = appContext.getBitrateManager();
        settings = appContext.getPreferences();
        this.forwardingFilter = forwardingFilter;
        this.dcpForwardingPolicy = dcpForwardingPolicy;
        this.connectionPool = connectionPool;
        this.requestGate = requestGate;
        this.dcpHandlerFactory = dcpContextProvider;
        this.cacheResponseStore = httpResponseCache;
        this.cacheManager = cacheStatusManager;
        this.dcpContextFactory = dcpContextFactory;
        this.outsideProtocolFactory = outsideProtocolFactory;
        this.authProviderRegistry = authProviderRegistry;
        this.cryptoHelper = cryptoHelper;
        this.cacheEngineConfig = cacheEngineConfig;
        this.requestTracker = requestTracker;
        this.proxyStatus = proxyStatus;

        // Runs last because it needs authProviderRegistry, outsideProtocolFactory, cryptoHelper
        // and requestGate, which are all assigned above.
        initAuthProviders();

    }

    /**
     * Starts a pooled handler with only the serve-from-cache slot filled (second argument null),
     * replaying the stored response identified by its timestamp.
     */
    public StopwatchListener serveFromCache(InetSocketAddress dest, ConnectionCallback request,
                                               ProxyResponse res, CaptureRuleConfig.ForwardMode forwardMode) {

        RequestHandler rhc = acquireRequestHandler(dest, request, "Serve from cache", forwardMode);
        rhc.startCached(res.getTimestamp(), null, new ServeFromCacheHandler(this.cacheEngine, request, res, rhc.getClientEndpoint(), rhc.getServerEndpoint()));
        return rhc;
    }

    /**
     * Starts a pooled handler with only the write slot filled, so the response fetched from the
     * network is stored under the cached entry's timestamp.
     */
    public StopwatchListener writeToCache(InetSocketAddress dest, ConnectionCallback request,
                                            ProxyResponse res, CaptureRuleConfig.ForwardMode forwardMode) {

        RequestHandler rhc = acquireRequestHandler(dest, request, "Write to cache", forwardMode);
        rhc.startCached(res.getTimestamp(), newWriteHandler(request, rhc, res.getTimestamp()), null);
        return rhc;
    }

    /**
     * Only acts while serverQuotaExceeded is set. Example: remaining 100, bytes 30 leaves 70;
     * remaining 100, bytes 150 brings addRemaining to 0 (it never returns less), which marks the
     * quota used up.
     */
    public final void updateServerQuota(long bytesReceived) {
        // Checked first, so bytes reported while no quota is in effect are ignored entirely.
        if (this.serverQuotaExceeded) {
            try {
                long quotaRemaining = this.appContext.getServerQuota().getRemaining();
                long quotaAfter = Math.max(0L, quotaRemaining - bytesReceived);
                logger.debug("handleServerQuotaBytes: quotaRemaining={}, quotaAfter={}, bytes={}",
                        new Object[]{quotaRemaining, quotaAfter, bytesReceived});
                // Skips the write when nothing is left or when no bytes came in, since in both
                // cases quotaAfter equals quotaRemaining.
                if (quotaRemaining > 0L && quotaAfter != quotaRemaining) {
                    // We used all our quota!
                    if (this.appContext.getServerQuota().addRemaining(-bytesReceived) == 0L) {
                        // Clearing the expiration date also stops handleServerQuotaExpiration from
                        // firing later, since it treats zero as "no expiry".
                        this.settings.putLong(PrefKey.SERVER_QUOTA_EXPIRATION_DATE, 0L);
                        this.appContext.getServerQuota().setRemaining(0);
                        this.appContext.onServerQuotaUsedUp();
                    }
                }
            } catch (SQLException e) {
                logger.warn("Error updating server quota", e);
            }
        }
    }

    /**
     * Ends the quota once its stored expiration time has passed, reporting how much was still
     * unused.
     */
    public final void handleServerQuotaExpiration() {
        if (this.serverQuotaExceeded) {
            long expirationDate = this.settings.getLong(PrefKey.SERVER_QUOTA_EXPIRATION_DATE);
            long now = System.currentTimeMillis();
            logger.debug("handleServerQuotaExpiration: expirationDate={} now={}", expirationDate, now);
            // Zero means no expiry is recorded. Example: an expiry of 1000 with now at 1500 fires;
            // an expiry of 2000 does not.
            if (expirationDate != 0L && expirationDate <= now) {
                long quotaRemaining = 0L;
                try {

                    // Read before the remaining quota is zeroed, so onServerQuotaExpired receives
                    // the amount that was left unused.
                    quotaRemaining = this.appContext.getServerQuota().getRemaining();
                    this.settings.putLong(PrefKey.SERVER_QUOTA_EXPIRATION_DATE, 0L);
                    this.appContext.getServerQuota().setRemaining(0);
                    this.appContext.onServerQuotaExpired(quotaRemaining);

                } catch (SQLException e) {
                    logger.error("Unable to update server quota", e);
                }
            }
        }
    }

    /**
     * True when the cached body carries an ETag or a Last-Modified value, either one being enough;
     * a response without a body is false. handleCachedRequest uses this to choose between
     * revalidating and rewriting a stale entry.
     */
    public final boolean hasValidatorHeaders(ProxyResponse response) {
        boolean validatorHeaders = false;
        if (response.getBody() != null) {
            if (response.getBody().getEntityTag() != null) {
                validatorHeaders = true;
            }
            if (response.getBody().getLastModified() != null) {
                validatorHeaders = true;
            }
        }
        return validatorHeaders;
    }

    /**
     * Builds the engine only once; if creation throws, the error is logged and cacheEngine stays
     * null, so later calls retry and requests meanwhile pass through.
     */
    public void initCacheEngine() {
        if (this.cacheEngine == null) {
            try {
                this.cacheEngine = this.appContext.createCacheEngine(null, 1, true, true, MoboPaths.BIN_DIR.toString(), "PROXY");
            } catch (FileNotFoundException e) {
                logger.error("getCacheEngine (FileNotFoundException) error initializing cacheEngine ", e);
            } catch (Throwable e) {
                logger.error("getCacheEngine error getting cacheEngine", e);
            }
        }
    }

    /**
     * Matches HEAD requests whose Host is a single label with no dot and whose User-Agent matches
     * the configured Chrome pattern; a missing header becomes an empty string and fails the check.
     * Example: HEAD with Host "abcdef" and a matching agent gives true, while Host "abc.com" gives
     * false.
     */
    public final boolean isChromeHeadRequest(ConnectionCallback request) {
        if (request != null && request.getRequestLine() != null && request.getRequestLine().getMethod().equals("HEAD") && (request.getHeaders() != null)) {
            String host = TextUtils2.nullToEmpty(request.getHeaders().getFirst(Headers2.HeaderName.HOST));
            String choMatch = TextUtils2.nullToEmpty(request.getHeaders().getFirst(Headers2.HeaderName.USER_AGENT));
            if (!host.isEmpty() && !host.contains(".") && !choMatch.isEmpty() &&
                    choMatch.matches(MoboConfigInstance.get().getGlobal().getChromeUserAgentRegEx())) {
                if (logger.isDebugEnabled())
                    logger.debug("Excluding Chrome HEAD request\n" + request.toRequestString());
                return true;
            }
        }
        return false;
    }

    /**
     * True if any one source enables forwarding: the filter's connectWith, Wi-Fi privacy combined
     * with an SSL forwarding config, a server region other than AUTO, or an active filter on a
     * connection that is not Wi-Fi. The last two terms form one group because && binds tighter
     * than ||.
     */
    public final boolean isForwardingEnabledFor(int requestID, String requestHost, ConnectionCallback request, DataCompressionProxyForwardingConfig forwardingConfig,
                                           ConnectionType connectionType) {
        return this.forwardingFilter.connectWith(requestID, requestHost, request) ||
                (this.settings.getBoolean(PrefKey.WIFI_PRIVACY) && forwardingConfig.isUseSSL()) ||
                NetworkUtils2.fromString(this.settings.getString(PrefKey.DCP_SERVER_REGION)) != NetworkUtils2.AUTO ||
                this.forwardingFilter.isActive() && connectionType != ConnectionType.WIFI;
    }

    /**
     * Adds the stored hosts to the ones already in memory rather than replacing them.
     */
    public void loadWhitelist() {
        this.whitelistHosts.addAll(this.appContext.loadWhitelistHosts());
    }

    /**
     * Builds the read handler from the request handler's endpoints and context, so rhc must
     * already be acquired.
     */
    public NormalCacheHandler newReadHandler(ConnectionCallback request, RequestHandler rhc, ProxyResponse openCacheResponse) {
        return (NormalCacheHandler) this.trackHandler(new NormalCacheHandler(request, rhc, this.cacheEngine, openCacheResponse, rhc.getClientEndpoint(), rhc.getServerEndpoint(), rhc.getRequestContext()));
    }

    public PassthroughHandler newPassthroughHandler(ConnectionCallback request, RequestHandler rhc) {
        return this.trackHandler(new PassthroughHandler(request, rhc));
    }

    // Every newly created cache/passthrough handler goes through here; returns it unchanged.
    public <T extends ResponseHandler> T trackHandler(T passHandler) {
        return passHandler;
    }

    /**
     * The cachedAt timestamp ties the write to the cache entry found by the lookup.
     */
    public CacheWritingResponse newWriteHandler(ConnectionCallback request, RequestHandler rhc, long cachedAt) {
        CacheWritingResponse writeHandler = new CacheWritingResponse(request, rhc, this.cacheEngine, cachedAt);
        this.trackHandler(writeHandler);
        return writeHandler;
    }

    /**
     * Wires the new handler back to this manager, and gives it the cacheEngine, response store and
     * UI helper held right now.
     */
    public RequestHandler newRequestHandler(SocketManager socketHandlerContext, AddressResolver appContext,
                                     DcpCacheState cacheEngineContext, ConnectionState requestFactory,
                                     RequestCallbacks requestListener, ProxyConnector proxyConnector,
                                     CacheSettings proxyCore, ProxyTracker dcpForwardingPolicy,
                                     ConnectionPool connectionPool, ClientContext requestGate,
                                     FeatureManager cacheEngineConfig, VpnController proxyStatus) {
        return new RequestHandler(socketHandlerContext, appContext, cacheEngineContext, requestFactory,
                requestListener, proxyConnector, proxyCore, dcpForwardingPolicy,
                connectionPool, requestGate, this.cacheEngine, this.cacheResponseStore,
                this.cacheManager, cacheEngineConfig, this, this.requestTracker, proxyStatus);
    }

    /**
     * Example: " Example.COM " becomes "example.com"; a fixed locale keeps the lowercasing
     * independent of the device language.
     */
    public String normalizeHost(String host) {
        return host.trim().toLowerCase(Locale.US);
    }

    public void clearForcedHosts() {
        this.fgAppPackages.clear();
    }

    public void resetOutsideProtocols() {
        this.outsideProtocolFactory.reset();
    }

    public void onVpnDisconnected() {
    }

    /**
     * Called when VPN is established.
     */
    public void onVpnEstablished2() {
        onVpnEstablished(null);
    }

    /**
     * Starts the outside protocols when ZTNA is enabled and, if a VPN service name
     * is given, hands it to the auth provider registry.
     *
     * @param vpnServiceName VPN service name
     */
    public void onVpnEstablished(String vpnServiceName) {
        if (!cacheEngineConfig.isZtnaOn()) {
            logger.debug("onVpnEstablished() ZTNA not enabled");
            return;
        }
        this.outsideProtocolFactory.start(this, handlerContext);
        if (TextUtils2.isNotEmpty(vpnServiceName)) {
            this.authProviderRegistry.removeProfile(vpnServiceName);
        }
    }

    /**
     * For each configured auth provider, registers its tunnel protocol and then the outside
     * protocol of every capture rule on that provider's profile. A NotFoundException skips only
     * that provider, so the others are still set up.
     */
    public final void initAuthProviders() {
        for (Map.Entry<String, AuthProviderConfig> authProviderConfig : MoboConfigInstance.get().getGlobal().getAuthProviders().entrySet()) {
            try {
                NetworkController authenticator = this.authProviderRegistry.findProfile((String)authProviderConfig.getKey());
                this.outsideProtocolFactory.configure(authProviderConfig.getValue().getTunnelProtocol(), authenticator, this.cryptoHelper, this.authProviderRegistry, this.requestGate);
                Iterator protocolIter = authenticator.getCaptureRulesConfig().getCaptureRules().iterator();

                while(protocolIter.hasNext()) {
                    CaptureRuleConfig captureRuleConfig = (CaptureRuleConfig)protocolIter.next();
                    this.outsideProtocolFactory.configure(captureRuleConfig.getOutsideProtocol(), authenticator, this.cryptoHelper, this.authProviderRegistry, this.requestGate);
                }
            } catch (NotFoundException e) {
                logger.info("No outside protocol configured for {}: {}", authProviderConfig.getKey(), e.getMessage());
            }
        }

    }

    /**
     * The contains check under the pool lock keeps one handler from being queued twice, which
     * would hand the same object to two requests. It costs a linear scan of the queue.
     */
    public void recycleHandler(Queue handlerPool, StopwatchListener handlerToRecycle) {
        synchronized (handlerPool) {
            if (handlerPool.contains(handlerToRecycle)) {
                logger.warn("Handler already recycled: " + handlerToRecycle);
            } else {
                handlerPool.add(handlerToRecycle);
            }
        }
    }

    public void removeForcedHost(String forcedHost) {
        this.fgAppPackages.remove(forcedHost);
    }

    public void addForcedHost(String forcedHost) {
        fgAppPackages.add(forcedHost);
    }

    public void logHostLists() {
        this.appContext.saveWhitelistHosts(whitelistHosts);
        logger.warn("White: " + whitelistHosts);
        logger.warn("Black: " + blacklistHosts);
    }

    /**
     * Replaces the whole blacklist, and also drops each listed host from the whitelist. The lists
     * are saved only when the whitelist actually changed.
     */
    public void setBlacklistHosts(String[] alternateConnectHosts) {
        int dirty = 0;
        blacklistHosts.clear();
        logger.warn("Alternate connect blacklist hosts:");
        for (String host : alternateConnectHosts) {
            logger.warn(host);
            blacklistHosts.add(host);
            // Example: if "a.com" is whitelisted and now blacklisted, it is removed here and dirty
            // triggers a save.
            if (whitelistHosts.contains(host)) { // don't let these hosts on the white list any longer
                whitelistHosts.remove(host);
                dirty = 1;
            }
        }
        if (dirty != 0) {
            logHostLists();
        }
    }

    /**
     * Saves only when at least one host was new, because HashSet.add returns false for a host that
     * is already present.
     */
    public void addWhitelistHosts(String[] alternateConnectHosts) {
        int dirty = 0;
        logger.warn("Alternate connect hosts:");
        for (String host : alternateConnectHosts) {
            logger.warn(host);
            if (whitelistHosts.add(host)) {
                dirty = 1;
            }
        }
        if (dirty != 0) {
            logHostLists();
        }
    }

    /**
     * Reads the global setting fresh on every call, so config changes take effect without
     * restarting.
     */
    public final boolean isDcpForwardingEnabledByDefault() {
        return MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
    }

    public final boolean isCellularOnlyForwarding() {
        return appContext.getConfigManager().getDcpConfig(appContext.getConfigContext(), settings, appContext.getConfigScope()).isEnableForwardingCellularOnly();
    }

    /**
     * Acts only on a close with zero bytes read. A blacklisted host is left alone; otherwise the
     * host's whitelist entry is toggled and the lists are saved. Example: the first empty close of
     * "x.com" adds it, and the next empty close removes it again.
     */
    @Override
    public void onClientClosed(long totalBytesRead, String targetHostName, boolean isWhitelisted) {
        if (totalBytesRead == 0) {
            logger.warn("Client closed after connect response: " + targetHostName);
            if (blacklistHosts.contains(targetHostName)) {
                logger.warn("Blacklisted: " + targetHostName);
            } else if (isWhitelisted) {
                logger.warn("Removing from whitelist: " + targetHostName);
                whitelistHosts.remove(targetHostName);
            } else {
                logger.warn("Whitelisting: " + targetHostName);
                whitelistHosts.add(targetHostName);
            }
            logHostLists();
        }
    }

    /** A tunnel's bytes read so far: none means the client closed after the connect response. */
    @Override
    public void onTunnelBytes(long bytesRead, String host, String sourceId) {
        // Passes the host's current whitelist state so onClientClosed knows whether to add or
        // remove it.
        onClientClosed(bytesRead, host, isWhitelisted(host));
    }

    /**
     * Turns the resolver's NotFoundException into the standard UnknownHostException, using the
     * host as the message.
     */
    @Override
    public InetSocketAddress resolveAddress(String host, int port) throws UnknownHostException {
        try {
            return appContext.resolveAddress(host, port);
        } catch (NotFoundException e) {
            throw new UnknownHostException(host);
        }
    }

    /**
     * A null response or a missing status line counts as not retryable; otherwise the config
     * decides by status code.
     */
    @Override
    public boolean isRetryableResponse(HttpResponse response, DataCompressionProxyForwardingConfig config) {
        return response != null && response.getStatusLine() != null ? config.isRetryableStatusCode(response.getStatusLine().getStatusCode()) : false;
    }

    /**
     * True only while the quota flag is set and the remaining amount is exactly zero. The flag is
     * set in createHandler when the remaining amount is positive, so this becomes true once
     * updateServerQuota drains it between two createHandler calls. A RuntimeException while
     * reading gives false.
     */
    @Override
    public boolean isEnabled() {
        boolean quotaReached = false;

        try {

            quotaReached = this.serverQuotaExceeded && this.appContext.getServerQuota().getRemaining() == 0L;

        } catch (RuntimeException e) {
            logger.warn("Error getting server quota", e);
        }

        logger.debug("reachedQuota={}", quotaReached);
        return quotaReached;
    }

    /**
     * Errors from the proxied server itself are ignored, so only proxy failures count toward the
     * streak. Example: with a threshold of 3, the fourth consecutive error arms the backoff and
     * disables forwarding.
     */
    @Override
    public void onError(DataCompressionProxyException exception) {
        if (!(exception instanceof ProxiedServerException)) {
            DataCompressionProxyForwardingConfig dcpConfig = this.appContext.getConfigManager().getDcpConfig(this.appContext.getConfigContext(), this.settings, this.appContext.getConfigScope());
            long errors = this.consecutiveDcpErrors.incrementAndGet();
            if (errors > dcpConfig.getConsecutiveErrorsForBackoff()) {
                synchronized (this.backoffLock) {
                    // The backoff end is set once per streak; later errors do not push it further
                    // out until onFinish or isForwardingAllowed resets it to 0.
                    if (this.dcpBackoffUntil == 0) {
                        this.dcpBackoffUntil = System.currentTimeMillis() + dcpConfig.getForwardingErrorBackoffMS();
                    }
                }

                logger.warn("DCP error, forwarding disabled: streak={} until={} {}", errors, this.dcpBackoffUntil, DateUtils.formatLogTime(this.dcpBackoffUntil));
                // Runs on every error past the threshold, not only the one that armed the backoff.
                this.appContext.setForwardingEnabled(false);
            } else {
                logger.debug("DCP not disabling, errors {} not > {}", errors, dcpConfig.getConsecutiveErrorsForBackoff());
            }
        }
    }

    @Override
    public void onBytes(long bytes) {
        logger.debug("incrementServerBytes: bytes={}", bytes);
        this.updateServerQuota(bytes);
    }

    /**
     * Entry point for each new proxied request. It refreshes the quota state, then either passes
     * the request through or routes it through the cache.
     */
    @Override
    public StopwatchListener createHandler(InetSocketAddress requestDest, String targetHostName, ConnectionCallback request, int appId, CaptureRuleConfig.ForwardMode forwardMode) {
        if (logger.isDebugEnabled() && request != null) {
            String reqStr = "REQUEST_URL:" + request.getHeaders().getFirst(Headers2.HeaderName.HOST) + request.getRequestLine().getPath();
            logger.debug(reqStr);
            logger.debug(String.valueOf(this.cacheEngine == null ? null : this.cacheEngine.getStatistics()));
            logger.debug("passHandlers: created (" + this.passHandlersCreated.get() + ") in Queue (" + this.passHandlerPool.size() + ")  deployedRequestHandlers: (" + deployedHandlers.size() + ")  deployed handlers: " + deployedHandlers);
        }

        long quotaRemaining = 0L;

        try {

            quotaRemaining = this.appContext.getServerQuota().getRemaining();

        } catch (RuntimeException e) {
            logger.warn("Error getting server quota remaining", e);
        }

        // If reading the quota failed, quotaRemaining stays 0 and the flag is cleared, so quota
        // tracking is off for this request.
        if (quotaRemaining > 0L) {
            logger.debug("Server quota in effect, quotaRemaining={}", quotaRemaining);
            this.serverQuotaExceeded = true;
        } else {
            this.serverQuotaExceeded = false;
        }

        this.handleServerQuotaExpiration();
        if (debugMode == CacheMode2.PASSTHROUGH_ONLY) {
            return this.passThrough(requestDest, request, "DebugMode.PASSTHROUGH_ONLY", forwardMode);
        } else {
            try {
                if (request != null) {
                    // A null request skips the cache path and falls to the default pass-through
                    // below.
                    return this.handleCachedRequest(requestDest, targetHostName, request, appId, forwardMode);
                }
            } catch (NotFoundException nfe) {
            }

            // Also reached when handleCachedRequest throws NotFoundException for a request without
            // a request line or headers.
            return this.passThrough(requestDest, request, "DEFAULT return", forwardMode);
        }
    }

    /**
     * Counterpart of acquireRequestHandler: it returns the handler to passHandlerPool so it can be
     * reused.
     */
    @Override
    public void releaseHandler(StopwatchListener handler) {
        if (logger.isDebugEnabled()) {
            logger.debug("Recycling: " + handler);
        }

        // Only RequestHandler instances are pooled; null or other types are logged and dropped,
        // never reused.
        if (handler instanceof RequestHandler) {
            this.recycleHandler(passHandlerPool, (RequestHandler) handler);
        } else {
            if (handler == null) {
                logger.warn("Tried to recycle NULL handler! ");
            } else {
                logger.warn("Tried to recycle UNKNOWN handler: " + handler.getClass().getName());
            }
        }

        // With trace off, the first check is false and the else branch runs, where the queue is
        // empty because it was never filled.
        if (logger.isTraceEnabled() && !this.deployedHandlers.remove(handler)) {
            logger.warn("Unable to remove handler from deployedRequestHandlers: " + handler);
        } else {
            Preconditions2.expect(this.deployedHandlers.size() == 0);
        }
    }

    /**
     * Requires a non-null request. The cache is used only when an engine with caching enabled
     * exists and the filter's disconnectFrom agrees, or when host plus path is listed in
     * RequestRouter.ASSETS; otherwise the request passes through.
     */
    public final StopwatchListener handleCachedRequest(InetSocketAddress requestDest, String targetHostName, ConnectionCallback request, int appId, CaptureRuleConfig.ForwardMode forwardMode) throws NotFoundException {
        Headers2 requestHeaders = request.getHeaders();
        boolean hasRequestLine = true;
        if (request.getRequestLine() == null || requestHeaders == null) {
            hasRequestLine = false;
        }
        String currHostPathKey = "";
        if (hasRequestLine) {
            currHostPathKey = requestHeaders.getFirst(Headers2.HeaderName.HOST) + request.getRequestLine().getPath();
        }
        // Since && binds tighter than ||, the ASSETS match alone is enough to reach the cache
        // branches.
        if (!(this.cacheEngine != null && this.cacheEngine.getSettings() != null && !this.cacheEngine.getSettings().isCachingDisabled() && this.forwardingFilter.disconnectFrom(appId, targetHostName, request) || RequestRouter.ASSETS.contains(currHostPathKey))) {
            return this.passThrough(requestDest, request, "Caching disabled", forwardMode);
        } else if (!hasRequestLine) {
            // A request with no request line or no headers cannot be looked up; createHandler
            // catches this and passes it through.
            throw new NotFoundException();
        } else if (request.getRequestLine().getMethod().equalsIgnoreCase("CONNECT")) {
            return this.passThrough(requestDest, request, "METHOD_CONNECT", forwardMode);
        } else if ("upgrade".equalsIgnoreCase(requestHeaders.getFirst(Headers2.HeaderName.CONNECTION))) { // Websockets are not cacheable
            return this.passThrough(requestDest, request, "CONNECTION_UPGRADE", forwardMode);
        } else {
            // The lookup runs while the client's conditional headers are still present; they are
            // removed right after, so no path below sends them upstream.
            ProxyResponse openCacheResponse = this.safeCheckInCache(request);
            requestHeaders.clearHeader(Headers2.HeaderName.IF_NONE_MATCH);
            requestHeaders.clearHeader(Headers2.HeaderName.IF_MODIFIED_SINCE);
            if (openCacheResponse == null) {
                return this.passThrough(requestDest, request, "openCacheResponse == null", forwardMode);
            } else if (requestHeaders.getFirst(Headers2.HeaderName.MOBO_NO_STORE) != null) {
                return this.serveFromNetwork(openCacheResponse, requestDest, request, "Contains header: " + Headers2.HeaderName.MOBO_NO_STORE.toString(), forwardMode);
            } else if (debugMode == CacheMode2.WRITE_TO_CACHE) {
                return this.writeToCache(requestDest, request, openCacheResponse, forwardMode);
            } else if (debugMode == CacheMode2.READ_FROM_CACHE) {
                return openCacheResponse.hasCachedBody() ? this.serveFromCache(requestDest, request, openCacheResponse, forwardMode) : this.serveFromNetwork(openCacheResponse, requestDest, request, "DebugMode.READ_FROM_CACHE & !CacheResponseExists", forwardMode);
            } else if (!openCacheResponse.hasCachedBody() || !openCacheResponse.getCacheable() || openCacheResponse.getStale()) {
                if (openCacheResponse.hasCachedBody() && openCacheResponse.getCacheable() && this.hasValidatorHeaders(openCacheResponse) && openCacheResponse.getStale()) {
                    return debugMode == CacheMode2.READ_FROM_CACHE ? this.serveFromNetwork(openCacheResponse, requestDest, request, "DebugMode.READ_FROM_CACHE & NormalCacheHandler", forwardMode) : this.serveFromCacheIfValid(requestDest, request, openCacheResponse, forwardMode);
                } else if (openCacheResponse.getCacheable() && !this.hasValidatorHeaders(openCacheResponse) && openCacheResponse.getStale()) {
                    return debugMode == CacheMode2.READ_FROM_CACHE ? this.serveFromNetwork(openCacheResponse, requestDest, request, "DebugMode.READ_FROM_CACHE & WriteToCacheHandler", forwardMode) : this.writeToCache(requestDest, request, openCacheResponse, forwardMode);
                } else {
                    return this.serveFromNetwork(openCacheResponse, requestDest, request, "DEFAULT", forwardMode);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cache HIT Using ServeFromCacheHandler:  cacheHandle: " + Long.toHexString(openCacheResponse.getTimestamp()) + " URL: " + request.getRequestLine().getUri() + " body file: " + openCacheResponse.getUrl());
                }

                return this.serveFromCache(requestDest, request, openCacheResponse, forwardMode);
            }
        }
    }

    /**
     * Builds an absolute URL for the request, opens a cache-engine connection for its host and
     * port, and looks the request up under the engine's current cache handle.
     */
    public ProxyResponse checkInCache(ConnectionCallback request) throws NotFoundException, ObjectStoreException, IOException, ParseException {
        if (logger.isDebugEnabled()) {
            logger.debug("checkInCache() BEGIN: ");
        }
        String uriString = request.getRequestLine().getUri();
        if (logger.isDebugEnabled()) {
            logger.debug("checkInCache() URI: " + uriString);
        }

        URL targetUrl;
        try {
            // A path-only URI such as "/a.png" is sent to the fallback on purpose, so it gets a
            // host added from the Host header.
            if (uriString.startsWith("/")) {
                throw new MalformedURLException("Not fully qualified URL");
            }
            targetUrl = new URL(uriString);
        } catch (MalformedURLException e) {
            String host = request.getHeaders().getFirst(Headers2.HeaderName.HOST);
            if (host == null) {
                throw new MalformedURLException("No host for URL");
            }
            // the Host header may carry a port
            targetUrl = new URL("http://" + host + uriString);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("targetUrl=" + targetUrl);
        }
        int targetPort = targetUrl.getPort();
        if (targetPort < 0) {
            targetPort = 80;
        }

        long connHandle = this.cacheEngine.openConnection(targetUrl.getHost(), targetPort, null, null);

        if (logger.isDebugEnabled()) {
            logger.debug("checkInCache() connectionHandle = " + connHandle + " URI: " + targetUrl);
        }

        long cacheHandle = this.cacheEngine.getContext().getCacheHandle();

        if (logger.isDebugEnabled()) {
            logger.debug("checkInCache() cacheHandle = " + cacheHandle + " URI: " + targetUrl);
        }

        RequestInfo params = new RequestInfo(cacheHandle, targetUrl.toString(), request);
        ProxyResponse response = cacheEngine.lookup(params, connHandle);
        if (logger.isDebugEnabled()) {
            logger.debug("END: checkInCache");
        }
        return response;

    }

    /**
     * Any failure, including a null cacheEngine, becomes a null result, which handleCachedRequest
     * treats as pass-through.
     */
    public ProxyResponse safeCheckInCache(ConnectionCallback request) {
        ProxyResponse response;
        try {
            response = this.checkInCache(request);
        } catch (Throwable ex) {
            try {
                logger.error("CheckInCache ERROR Failed for URL " + request.getRequestLine().getUri(), ex);
            } catch (NullPointerException npe) {
                logger.error("CheckInCache ERROR failed", ex);
            }

            response = null;
        }
        return response;
    }

    /**
     * Before handing out a connection, it applies the forced-app setting when the current
     * foreground app is one of the forced packages. It then reuses a pooled ClientConnection or
     * builds a new one with a fresh id and the "DCP" profile, attaches the client channel, and
     * registers it.
     */
    @Override
    public ClientConnection acquireDcpHandler(SocketChannel clientChannel, SelectionRegistry remoteChannel) {
        if (!this.fgAppPackages.isEmpty()) {
            try {
                String forcedFgAppPackage = this.appContext.getForegroundApp();
                if (this.fgAppPackages.contains(forcedFgAppPackage)) {
                    this.appContext.applyForcedApp(forcedFgAppPackage);
                }
            } catch (NotFoundException e) {
                logger.info("Unable to detect f/g app: " + e.getMessage());
            }
        }

        ClientConnection handler;
        synchronized (this.dcpHandlerPool) {
            handler = (ClientConnection) this.dcpHandlerPool.poll();
        }

        if (handler == null) {
            try {
                NetworkController authenticator = this.authProviderRegistry.loadProfile("DCP");

                handler = new ClientConnection(this.handlerCount.incrementAndGet(), appContext, this, handlerContext, this, this.dcpRequestListener, dcpForwardingPolicy, remoteChannel, authenticator, cacheManager);

            } catch (NotFoundException e) {
                logger.error("RequestManager Dcp auth not found, check YML config");
                Preconditions2.require(false, "DCP authenticator not ready for RequestManager");
            }

            if (logger.isInfoEnabled()) {
                logger.info("Created: " + handler);
            }
        } else if (logger.isInfoEnabled()) {
            logger.info("Using: " + handler);
        }

        // Runs on both reused and new connections, so a pooled connection is re-bound to the new
        // client channel here.
        handler.attachChannel(clientChannel);
        this.appContext.getHandlerRegistry().register(handler);

        return handler;
    }

    public StopwatchListener serveFromCacheIfValid(InetSocketAddress dest, ConnectionCallback request,
                                                      ProxyResponse res, CaptureRuleConfig.ForwardMode forwardMode) {

        RequestHandler rhc = acquireRequestHandler(dest, request, "Serve from cache if valid", forwardMode);
        NormalCacheHandler readHandler = this.newReadHandler(request, rhc, res);
        rhc.startCached(res.getTimestamp(), readHandler, readHandler);
        return rhc;
    }

    /**
     * Finds the outside-protocol context first by the Host header and then by destination address.
     * A NotFoundException from either lookup falls back to NoOpProxyListener without trying the
     * other. It then reuses or builds a handler and sets that context on it.
     */
    public RequestHandler acquireRequestHandler(InetSocketAddress dest, ConnectionCallback requestCallback, String source, CaptureRuleConfig.ForwardMode forwardMode) {

        ProxyEvents context;
        try {
            context = null;
            String host;
            if (requestCallback != null && requestCallback.getHeaders() != null && (host = requestCallback.getHeaders().getFirst(Headers2.HeaderName.HOST)) != null) {
                context = this.outsideProtocolFactory.findForHost(host, forwardMode);
            }

            if (context == null) {
                context = this.outsideProtocolFactory.findForAddress(dest.getAddress(), dest.getPort(), forwardMode);
            }
        } catch (NotFoundException e) {
            context = NoOpProxyListener.INSTANCE;
        }

        RequestHandler handler;
        synchronized (this.passHandlerPool) {
            handler = (RequestHandler) this.passHandlerPool.poll();
        }

        if (handler == null) {
            handler = this.newRequestHandler(this.handlerContext, this.appContext, this.cacheEngine == null ? null : this.cacheEngine.getContext(), this.requestFactory, this, this, this.proxyCore, this.dcpForwardingPolicy, this.connectionPool, this.requestGate, this.cacheEngineConfig, this.proxyStatus);
            // Counts only newly built handlers, so comparing this count with the pool size shows
            // how many are in use.
            this.passHandlersCreated.incrementAndGet();
            if (logger.isDebugEnabled()) {
                logger.debug(source + " Created: " + handler);
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug(source + " Reusing: " + handler);
        }

        if (logger.isTraceEnabled()) {
            this.deployedHandlers.add(handler);
        }

        logger.debug("{} setting OutsideProtocolContext {}", handler, context);
        // Set on every acquire because a reused handler still carries the context of its previous
        // request.
        handler.setOutsideProtocolContext(context);
        return handler;
    }

    /**
     * Unlike the other start paths, this one calls start without a cache timestamp, because no
     * cache entry is involved.
     */
    public StopwatchListener passThrough(InetSocketAddress dest, ConnectionCallback request, String source, CaptureRuleConfig.ForwardMode forwardMode) {
        RequestHandler rhc = this.acquireRequestHandler(dest, request, source, forwardMode);
        rhc.start(this.newPassthroughHandler(request, rhc), null);
        return rhc;
    }

    public StopwatchListener serveFromNetwork(ProxyResponse res, InetSocketAddress dest, ConnectionCallback request, String source, CaptureRuleConfig.ForwardMode forwardMode) {
        RequestHandler rhc = acquireRequestHandler(dest, request, source, forwardMode);
        rhc.startCached(res.getTimestamp(), newPassthroughHandler(request, rhc), null);
        return rhc;
    }

    /**
     * Forwarding needs the connection tests to have passed and no running backoff. Example: with
     * the backoff end 30 s ahead, the result is false; once that time has passed, the result is
     * true and the end is cleared to zero. The error counter is not reset here, so the next error
     * re-arms the backoff at once.
     */
    @Override
    public boolean isForwardingAllowed(int id) {
        boolean forwardingAllowed = this.appContext.isTestsPassed();
        if (forwardingAllowed) {
            boolean backoffRunning = false;
            synchronized (this.backoffLock) {
                backoffRunning = this.dcpBackoffUntil > System.currentTimeMillis();
                long backoffUntil = this.dcpBackoffUntil;
                forwardingAllowed = backoffUntil == 0L || !backoffRunning;
                if (forwardingAllowed && backoffUntil > 0L) {
                    logger.warn("DCP Forwarding disable expired, re-enabled: time={} {}", backoffUntil, DateUtils.formatLogTime(this.dcpBackoffUntil));
                    this.dcpBackoffUntil = 0L;
                }
            }
        }

        logger.debug("DCP Forwarding {} on {}: id={} isTestsPassed={}", forwardingAllowed ? "allowed" : "not allowed", this.appContext.getConnectionType(), id, this.appContext.isTestsPassed());
        return forwardingAllowed;
    }

    /**
     * Starts from "not forwarded" and forwards only if every gate passes: forwarding is allowed,
     * enabled in the config, and has a destination; parameter checks pass; the default setting,
     * the cellular-only rule, the Chrome HEAD check and the connection type all agree;
     * isForwardingEnabledFor is true; and the address is not a bypass, excluded or blocked.
     */
    @Override
    public boolean shouldForwardRequest(int id, InetAddress requestDest, String requestPath, String requestHost, ConnectionCallback request, String targetHostName, int targetPort, DataCompressionProxyForwardingConfig forwardingConfig,
                                        int requestID, ConnectionType connectionType, boolean analyzeParameters) {

        ConnectionType currentConnectionType = this.appContext.getConnectionType();
        boolean useDcpAllowed = this.isForwardingAllowed(id);
        Boolean isExcluded = null;
        Boolean isBypass = null;
        Boolean forwardingEffective = null;
        boolean whiteListed;

        if (useDcpAllowed && forwardingConfig.isEnableForwarding() && requestDest != null) {

            whiteListed = true;
            // With analyzeParameters false, the path, method and bypass-cookie checks are skipped
            // and the request starts out whitelisted.
            if (analyzeParameters) {
                whiteListed = requestPath != null && request != null && !request.getRequestLine().getMethod().equals("CONNECT") && !forwardingConfig.requestHasBypassCookie(request);
            }

            if (whiteListed && this.isDcpForwardingEnabledByDefault() && (!this.isCellularOnlyForwarding() || currentConnectionType != ConnectionType.WIFI) && !isChromeHeadRequest(request) && this.dcpForwardingPolicy.isSameType(connectionType, currentConnectionType)) {

                whiteListed = this.isForwardingEnabledFor(requestID, requestHost, request, forwardingConfig, currentConnectionType);
                forwardingEffective = whiteListed;
                if (whiteListed) {
                    boolean blockedAddress = false;
                    // Blocked addresses are compared with the destination's text address only
                    // while the safe-DNS preference is on.
                    if (this.appContext.getPreferences().getBoolean(PrefKey.DNS_USE_SAFE_DNS) && MoboConfigInstance.get().getGlobal().getBlockedAddresses() != null) {
                        Iterator blockedIter = MoboConfigInstance.get().getGlobal().getBlockedAddresses().values().iterator();

                        while (blockedIter.hasNext()) {
                            String blockedAddress1 = (String) blockedIter.next();
                            if (blockedAddress1.equals(requestDest.getHostAddress())) {
                                blockedAddress = true;
                                logger.warn("Blocked address: " + requestDest);
                                break;
                            }
                        }
                    }

                    isBypass = forwardingConfig.isProxyBypassAddress(requestDest);
                    isExcluded = forwardingConfig.isExcludedRequest(requestPath, request, targetHostName);
                    whiteListed = whiteListed && !isBypass && !isExcluded && !blockedAddress;
                }
            } else {
                whiteListed = false;
            }
        } else {
            whiteListed = false;
        }

        boolean forceForward;
        // Force-enable can override any earlier refusal, including a running backoff, but it still
        // needs isForwardingEnabledFor to be true; the result is reused when it was already
        // computed above.
        if (!whiteListed && (forceForward = forwardingConfig.isForceEnable())) {
            if (forwardingEffective == null) {
                forwardingEffective = isForwardingEnabledFor(requestID, requestHost, request, forwardingConfig, currentConnectionType);
            }
            whiteListed = forceForward && forwardingEffective;
            logger.warn("Force forwarding={} (force={}, forwardingEffective={})", new Object[]{whiteListed, forceForward, forwardingEffective});
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Forwarding allowed={}:\n\tid={}\n\tuseChromeDCPAllowed={}/{}\n\tisCompressionEnabled={}\n\tisWifiPrivacyEnabled={}\n\tconnectionType={}\n\tisBypass={}\n\tisExcluded={}", new Object[]{whiteListed, id, this.isDcpForwardingEnabledByDefault(), this.isCellularOnlyForwarding(), this.forwardingFilter.connectWith(requestID, requestHost, request), this.settings.getBoolean(PrefKey.WIFI_PRIVACY), currentConnectionType, isBypass, isExcluded});
        }

        if (this.verboseLogging && this.forwardingFilter.isActive() && this.settings.isLoggingEnabled()) {
            logger.warn("{}Forwarding URL: {}{} from {}", new Object[]{whiteListed ? "" : "NOT ", requestHost, requestPath, targetHostName});
        }

        return whiteListed;
    }

    @Override
    public boolean isWhitelisted(String requestHost) {
        if (requestHost == null)
            return false;
        String normalizeHost = normalizeHost(requestHost);
        return !blacklistHosts.contains(normalizeHost) && whitelistHosts.contains(normalizeHost);
    }

    /**
     * A success ends any backoff and zeroes the error streak, so a new streak has to reach the
     * threshold again before forwarding is disabled.
     */
    @Override
    public void onFinish() {
        synchronized (this.backoffLock) {
            if (this.dcpBackoffUntil > 0L) {
                logger.debug("DCP now good, forwarding re-enabled");
            }

            this.dcpBackoffUntil = 0L;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Success, clearing consecutiveDcpErrors, was=" + this.consecutiveDcpErrors.get());
        }

        this.consecutiveDcpErrors.set(0L);
    }

    /**
     * Returns a ClientConnection to dcpHandlerPool, skipping one that is already queued; the cast
     * means a handler of any other type throws ClassCastException.
     */
    @Override
    public void remove(SelectionHandler handler) {
        if (logger.isDebugEnabled()) {
            logger.debug("Recycling: " + handler);
        }

        synchronized (this.dcpHandlerPool) {
            if (this.dcpHandlerPool.contains(handler)) {
                logger.warn("Handler already recycled: " + handler);
            } else {
                this.dcpHandlerPool.add((ClientConnection) handler);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("HttpHandlers created: %d, queued: %d", this.handlerCount.intValue(), this.dcpHandlerPool.size()));
        }

    }

}

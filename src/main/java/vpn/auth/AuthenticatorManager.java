/*
 * Routes a VPN manager's calls to a set of auth providers that the provider factory builds from
 * the global config at construction, keyed by each provider's config type. Setters and event
 * handlers mostly send the call to every provider in map order. Queries either stop at the first
 * provider that answers true, need all providers to agree, or go through one active profile. The
 * active profile is found by the ZTNA capture-rules provider name, falling back to the first
 * provider whose config type is "API". Both names are cached and cleared on config change, and
 * ZTNA status calls need attachListener to have run first.
 */
package vpn.auth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig.OutsideProtocol;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.DnsBlockNotifier;
import com.velledex.web.net.DnsRouteInfo;
import com.velledex.web.net.DnsRouteSink;
import com.velledex.web.net.DnsRouteMap;
import com.velledex.web.net.SocketBinderProvider;

import app.cache2.ConnectionMonitor;

import setupwizard.ZtnaStatusSource;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.problemreport.ConfigChangeEvent;

import org.slf4j.Logger;
import org.xbill.DNS.Message;

import otp.TemplateFormatter;

import app.accounts.VpnManager;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureProvider;
import com.velledex.web.net.SecureSockets;
import app.accounts.VpnSessionFactory;
import app.agent.AsdkAgentKt;
import app.agent.GetDatTask;
import app.data.DnsReader;
import app.dns.Dns64ManagerProvider;
import app.dns2.SharedStateApi;
import app.events.EventLog;
import app.files.io.CsvFileManagerApi;
import app.parser.ParserApi;
import app.reporting.AnalyticsTracker;
import app.stats3.MmcSession;

import app.core.OtherVpnActiveEvent;
import app.core.ActivityInjector;
import app.core.FeatureType;
import app.core.AddressValidity;
import app.core.BooleanValue;
import app.core.IpCaptureRuleRegistry;
import app.core.IpHandler;
import app.core.PrefChangedEvent;
import app.core.Preconditions2;
import app.core.ValueGetter;
import app.core.PreferenceApi;
import app.core.Flag;

import app.cache3.DeviceInfo;
import app.cache3.FeatureListener;
import app.cache3.ReportStateListener;
import app.cache3.ZtnaStatusChangeListenerAPI;
import app.cache3.ManagedConfiguration;

import client.ClientContext;
import app.deeplink.DeeplinkHandler;
import app.events.EventSubscriber;
import auth.provider.ApiProvider;
import auth.provider.AuthProvider;
import auth.provider.DeeplinkHandlerProvider;
import auth.provider.StatusBroadcastProvider;
import app.dns2.DnsCaptureHandler;
import app.dns2.NetworkController;
import app.dns2.ProxyApi;

/**
 * Public methods mostly take one of three shapes: a broadcast that calls one AuthProvider method
 * on each provider, an any-match query that returns at the first true, or an active-profile call
 * that resolves one NetworkController through getActiveProfile and delegates to it. Event handlers
 * also pass values on to registered FeatureListeners after the providers.
 */
public class AuthenticatorManager implements VpnManager {

    public static final Logger logger =
            MoboLogger.INSTANCE.getLogger(AuthenticatorManager.class.getSimpleName());
    /**
     * Static, so every instance shares one sink; it is written through setRouteSink.
     */
    public static DnsRouteSink routeSink;
    /**
     * Maps a provider's config type to the AuthProvider built for it. Because it is a
     * LinkedHashMap, every loop visits providers in the order their keys were first inserted. It
     * is a raw map, so each read casts to AuthProvider. createAuthenticators fills it during
     * construction.
     */
    public final Map authenticators = new LinkedHashMap<>();
    public final PreferenceApi connectionContext;
    public final FeatureManager vpnPolicy;
    public final com.velledex.cacheengine.manager.UiHelper notifier;
    public final ClientContext clientContext;
    public final GlobalConfig globalConfig;
    public final CryptoHelperAPI cryptoHelper;
    public final EventLog outsideProtocolManager;
    public final ConnectionMonitor connectionMonitor;
    /**
     * Guarded by synchronizing on the list itself in registerStatusChangeListener and
     * copyStatusListeners; event handlers iterate a copy, so a listener added during dispatch does
     * not disturb the loop.
     */
    public final List statusListeners = new ArrayList<>();
    /**
     * Lazily cached by findApiProviderName; the config callback resets it to null so the next
     * lookup rescans the current provider map.
     */
    public String apiProviderName;
    /**
     * Lazily cached by getZtnaProviderName from the ZTNA capture rules; cleared on every config
     * change just like apiProviderName.
     */
    public String ztnaProvider;
    /**
     * True only while onEvent(IpHandler) is dispatching, and reset in its finally block; exposed
     * through isProcessingEvent.
     */
    public boolean processingEvent;
    /**
     * Null until attachListener runs; getOutsideProtocol, getAuthServerStatusCode and
     * isOutsideProtocolConnected report a failed verify when it is still null.
     */
    public ZtnaStatusSource ztnaStatus;
    public ZtnaStatusChangeListenerAPI statusHandler;
    /**
     * Stored by addConnectionHandler; reset() fails its precondition while this is still null.
     */
    public ConfigChangeEvent serviceStateNotifier;
    /**
     * getStatistics invokes it with a null argument and casts whatever comes back to ProxyApi.
     */
    public final ValueGetter callbackFunction;

    /**
     * Many of these parameters are not kept in fields; they are only passed through
     * createAuthenticators to the session factory for each configured provider.
     */
    public AuthenticatorManager(PreferenceApi connectionContext,
                                AsdkAgentKt statsCollector,
                                GetDatTask usageStatistics,
                                UiHelper notifier,
                                DnsReader networkGateway,
                                ClientContext clientContext,
                                AnalyticsTracker analyticsTracker,
                                ConnectionVerifier connectionVerifier,
                                SocketBinderProvider socketBinder,
                                Dns64ManagerProvider serverConfig,
                                MmcSession mmcSession,
                                ConnectionMonitor connectionMonitor,
                                DeviceInfo deviceInfo,
                                HttpEngine httpEngine,
                                ParserApi credentialStore,
                                CryptoHelperAPI cryptoHelper,
                                EventLog outsideProtocolManager,
                                VpnSessionFactory vpnFactory,
                                ConfigUpdateNotifierAPI configUpdateNotifier,
                                IpCaptureRuleRegistry captureRulesManager,
                                SecureSockets.SocketConnector protector, FeatureManager vpnPolicy,
                                ManagedConfiguration managedConfig, PostureProvider postureProvider,
								PostureChecker postureChecker,
                                SharedStateApi sharedState, CsvFileManagerApi fileManagerApi,
                                ValueGetter callbackFunction) {
        // Runs before any field is assigned, so every dependency is passed as an argument instead
        // of being read from fields that are still null. The authenticators map already exists
        // because field initializers run before the constructor body.
        createAuthenticators(connectionContext, statsCollector, usageStatistics, notifier,
                networkGateway, clientContext, analyticsTracker, connectionVerifier, socketBinder,
                serverConfig, mmcSession, connectionMonitor, deviceInfo, httpEngine, credentialStore,
                cryptoHelper, vpnFactory, configUpdateNotifier,
                captureRulesManager, protector, vpnPolicy, managedConfig, postureProvider,
                postureChecker, sharedState, fileManagerApi);
        this.connectionContext = connectionContext;
        this.notifier = notifier;
        this.clientContext = clientContext;
        // A snapshot taken once; findProfile resolves names against it, while
        // createAuthenticators, findApiProviderName and getZtnaProviderName read
        // MoboConfigInstance afresh each time.
        this.globalConfig = MoboConfigInstance.get().getGlobal();
        this.cryptoHelper = cryptoHelper;
        this.outsideProtocolManager = outsideProtocolManager;
        this.vpnPolicy = vpnPolicy;
        // On every config update both cached provider names are cleared so they are resolved again
        // from the new config. The authenticators map itself is not rebuilt here.
        MoboConfigInstance.get(new SimpleCallbackAPI() {
            @Override
            public void callback(Object config) {
              onConfigChanged((MoboConfig) config);
            }
            public void onConfigChanged(MoboConfig config) {
                ztnaProvider = null;
                apiProviderName = null;
            }
        });
        this.connectionMonitor = connectionMonitor;
        // Every connection-type change drops the DNS block notifier's cached config through
        // reloadNetwork; the new type itself is not used.
        connectionMonitor.addListener(new SimpleCallbackAPI() {
            @Override
            public void callback(Object connectionType) {
              onChanged((ConnectionType) connectionType);
            }
            public void onChanged(ConnectionType connectionType) {
                reloadNetwork();
            }
        });
        this.callbackFunction = callbackFunction;
    }

    public static void setRouteSink(DnsRouteSink routeSink) {
        AuthenticatorManager.routeSink = routeSink;
    }

    @Override
    public int getStatus() throws ConfigurationException, NotFoundException {
        if (!vpnPolicy.isZtnaOn()) {
            logger.debug("ZTNA is not enabled, no MTU override by OPC");
            throw new NotFoundException("ZTNA disabled, no MTU override");
        } else if (outsideProtocolManager.isOverridePending()) {
            throw new ConfigurationException("Wait for MTU override");
        }
        final Integer[] mtu = {null};
        // keeps the smallest MTU override reported by any authenticator
        findResult(new ValueGetter() {
          public Integer getMtu(NetworkController profile) {
            try {
              int port = profile.getPort();
              // The null test lets the first port seed the minimum; after that a port replaces it
              // only when smaller, so 1400 then 1500 keeps 1400.
              if (mtu[0] == null || port < mtu[0]) {
                mtu[0] = port;
              }
              return port;
            } catch (NotFoundException t) {
              // A controller without a port hands back the running minimum, so an earlier port
              // keeps findResult's last result non-null.
              return mtu[0];
            }
          }
          public Object func(Object networkController) {
            return getMtu((NetworkController) networkController);
          }
        }, false);
        if (mtu[0] == null) {
            throw new NotFoundException("No MTU override");
        }
        return mtu[0];
    }

    @Override
    public boolean isCaptured(final InetSocketAddress destination) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
          if (((AuthProvider) it.next()).isExcluded(destination)) {
            return true;
          }
        }
        return false;
    }

    @Override
    public void applyOutsideProtocol(OutsideProtocol outsideProtocol) {
        OutsideProtocol outsideProtocolChange;
        try {
            outsideProtocolChange = getOutsideProtocol();
        } catch (NotFoundException e) {
            Preconditions2.verify(false, "No Authenticator configured for outside protocol change: " + e.getMessage());
            return;
        }
        if (outsideProtocolChange != outsideProtocol) {
            logger.warn("OVPN Outside Protocol now {}", outsideProtocol);
            for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
                ((AuthProvider) it.next()).notifyOutsideProtocol(outsideProtocol);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            if (!((AuthProvider) it.next()).isSupported()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public NetworkController findProfile(String handleKey) throws NotFoundException {
        AuthProviderConfig catalogEntry = globalConfig.getAuthProviderConfig(handleKey);
        if (catalogEntry == null) {
            throw new NotFoundException("Provider (" + handleKey + ") not configured");
        }
        AuthProvider provider = (AuthProvider) authenticators.get(catalogEntry.getType());
        if (provider != null) {
            return provider.getAuthenticator();
        }
        throw new IllegalStateException("Auth config found but factory missing: " + catalogEntry.getType());
    }

    @Override
    public DeeplinkHandlerProvider findSession(final String deeplinkKey) {
        for (AuthProvider authenticatorFactory : (Collection<AuthProvider>) authenticators.values()) {
            if (deeplinkKey == null || authenticatorFactory.getName().equalsIgnoreCase(deeplinkKey)) {
                try {
                    return authenticatorFactory.getDeeplinkHandler();
                } catch (NotFoundException e) {
                    // Only a named lookup treats a missing handler as an error; a null key moves
                    // on to the next provider.
                    if (deeplinkKey != null) {
                        throw new IllegalStateException("No deeplink handler for: " + deeplinkKey);
                    }
                }
            }
        }
        return new DeeplinkHandlerProvider() {
            @Override
            public DeeplinkHandler getHandler() throws NotFoundException {
                throw new NotFoundException("Deeplink handler not supported");
            }
        };
    }

    /**
     * This returns the first fallback port available in provider order, or 0 when no provider
     * offers one (none of the API, DCP and EtpLite providers does), which the start takes as no
     * local proxy.
     */
    @Override
    public int getPort() {
        // A provider throwing NotFoundException only moves the search on; the first port returned
        // ends the loop.
        for (AuthProvider authenticatorFactory : (Collection<AuthProvider>) authenticators.values()) {
            try {
                return authenticatorFactory.getFallbackPort();
            } catch (NotFoundException ignored) {}
        }
        return 0;
    }

    @Override
    public boolean isRunning() {
        return getExcludedHosts().equals(Constants.getDefaultRoutes());
    }

    @Override
    public void updateEndpoint(String endpoint, int port) throws NotFoundException {
        getActiveProfile().setProxyAddress(endpoint, port);
    }

    @Override
    public NetworkController getActiveProfile() throws NotFoundException {
        String providerName;
        try {
            providerName = getZtnaProviderName();
        } catch(NotFoundException e) {
            providerName = findApiProviderName();
        }
        NetworkController activeProvider = findProfile(providerName);
        Preconditions2.check(activeProvider instanceof DnsCaptureHandler);
        return activeProvider;
    }

    @Override
    public void attachListener(ZtnaStatusSource status, ZtnaStatusChangeListenerAPI serviceState) {
        this.ztnaStatus = status;
        this.statusHandler = serviceState;
    }

    @Override
    public NetworkController loadProfile(String networkProfileId) throws NotFoundException {
        AuthProvider config = (AuthProvider) authenticators.get(networkProfileId);
        if (config != null) {
            return config.getAuthenticator();
        }
        throw new NotFoundException("Auth type not found: " + networkProfileId);
    }

    @Override
    public void removeListener(ZtnaStatusChangeListenerAPI handler) {
        for (AuthProvider authenticator : (Collection<AuthProvider>) authenticators.values()) {
            if (authenticator instanceof ApiProvider) {
                ((ApiProvider) authenticator).ztnaListeners.remove(handler);
            }
        }
    }

    @Override
    public String getServerAddress() throws ConfigurationException, NotFoundException {
        if (outsideProtocolManager.isOverridePending()) {
            throw new ConfigurationException("Wait for local IP override");
        }
        return getActiveProfile().getAddress2();
    }

    @Override
    public NetworkController findProfileByAddress(InetSocketAddress destination) throws NotFoundException {
      for (AuthProvider authenticator : (Collection<AuthProvider>) authenticators.values()) {
          if (authenticator.isBypassed(destination)) {
              return authenticator.getAuthenticator();
          }
      }
      throw new NotFoundException("Not an authenticated destination");
    }

    @Override
    public void setAutoConnect(boolean enabled) {
        for (AuthProvider authenticator : (Collection<AuthProvider>) authenticators.values()) {
            authenticator.setActive(enabled);
        }
    }

    @Override
    public long getBytesSent(OutsideProtocol protocol) {
        return outsideProtocolManager.getBytesSent(protocol);
    }

    @Override
    public long getBytesReceived(OutsideProtocol protocol) {
        return outsideProtocolManager.getBytesReceived(protocol);
    }

    @Override
    public void removeProfile(String configName) {
        if(statusHandler != null) {
            statusHandler.onProfileRemoved(configName);
        }
    }

    @Override
    public void notifyChange(Object uhs) {
        String title = LocalizedTextConfig.get(CustomizableStrings.notifUpgradeRequiredTitle.name());
        String msg = LocalizedTextConfig.get(CustomizableStrings.notifUpgradeRequiredMessage.name());
        String ok = LocalizedTextConfig.get(CustomizableStrings.notifUpgradeRequiredButtonText.name());
        String cancel = LocalizedTextConfig.get(CustomizableStrings.promptButtonCancel.name());
        Map dataMap = notifier.getTemplateValues();
        title = TemplateFormatter.format(title, dataMap);
        msg = TemplateFormatter.format(msg, dataMap);
        ok = TemplateFormatter.format(ok, dataMap);
        cancel = TemplateFormatter.format(cancel, dataMap);
        notifier.showPrompt(uhs, title, msg, cancel, ok);
    }

    /**
     * Each configured entry goes to the session factory; an entry the factory answers with
     * NotFoundException is skipped silently, while any other exception escapes the constructor.
     * Providers are keyed by their own config type, not the config map key. So if two names share
     * a type, the later provider replaces the earlier one's value but keeps the earlier insertion
     * position.
     */
    public final void createAuthenticators(PreferenceApi connectionContext,
                                      AsdkAgentKt statsCollector,
                                      GetDatTask usageStatistics,
                                      UiHelper notifier,
                                      DnsReader networkGateway,
                                      ClientContext clientContext,
                                      AnalyticsTracker analyticsTracker,
                                      ConnectionVerifier connectionVerifier,
                                      SocketBinderProvider socketBinder,
                                      Dns64ManagerProvider serverConfig,
                                      MmcSession mmcSession,
                                      ConnectionMonitor connectionMonitor,
                                      DeviceInfo deviceInfo,
                                      HttpEngine httpEngine,
                                      ParserApi credentialStore,
                                      CryptoHelperAPI cryptoHelper,
                                      VpnSessionFactory vpnFactory,
                                      ConfigUpdateNotifierAPI configUpdateNotifier,
                                      IpCaptureRuleRegistry captureRulesManager,
                                      SecureSockets.SocketConnector protector,
                                      FeatureManager vpnPolicy,
                                      ManagedConfiguration managedConfig, PostureProvider postureProvider,
                                      PostureChecker postureChecker,
                                      SharedStateApi sharedState, CsvFileManagerApi fileManagerApi) {
        // Read from MoboConfigInstance directly because the globalConfig field is not assigned yet
        // when the constructor calls this.
        Map<String, AuthProviderConfig> authProviders = MoboConfigInstance.get().getGlobal().getAuthProviders();
        //instantiate configured providers, skipping those the factory can't build
        for (Map.Entry<String, AuthProviderConfig> entry : authProviders.entrySet()) {
            try {
              AuthProvider authProvider = vpnFactory.createSession(entry.getKey(), entry.getValue(), connectionContext, statsCollector, usageStatistics, notifier, networkGateway,
                  clientContext, analyticsTracker, connectionVerifier, socketBinder, serverConfig, mmcSession, connectionMonitor,
                  deviceInfo, httpEngine, credentialStore, cryptoHelper, configUpdateNotifier,
                  captureRulesManager, protector, vpnPolicy, managedConfig, postureProvider, postureChecker,
                  sharedState, fileManagerApi);
              // Keying by type is what findProfile and loadProfile rely on when they look a
              // provider up by config type.
              authenticators.put(authProvider.getConfig().getType(), authProvider);
            } catch (NotFoundException ignored) {
            }
        }
        logger.debug("Auth:  added {} from {}", authenticators, authProviders);
    }

    /**
     * Stops at the first controller whose test returns TRUE. The test must return a non-null
     * Boolean, because the cast result is unboxed. Callers that need every controller visited,
     * such as setExcludedHosts and isRedirectAllowed, always return false.
     */
    public final boolean anyAuthenticatorMatches(ValueGetter test) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            if ((Boolean) test.func(((AuthProvider) it.next()).getAuthenticator())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With any set to true it returns the first non-null result. With any set to false it visits
     * every controller and returns only the last result. For example, results 5 then null give 5
     * with any=true but throw NotFoundException with any=false, and an empty map always throws.
     */
    public final Object findResult(ValueGetter test, boolean any) throws NotFoundException {
        Object feature = null;
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            feature = test.func(((AuthProvider) it.next()).getAuthenticator());
            if (any && feature != null) {
                return feature;
            }
        }
        if (feature != null) {
            return feature;
        }
        throw new NotFoundException("No result from authenticators");
      }

    @Override
    public boolean isConnected() {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            if (((AuthProvider) it.next()).requiresLogin()) {
                return true;
            }
        }
        return false;
    }

    public final List copyStatusListeners() {
        // Copies under the same lock that registerStatusChangeListener takes, so callers can
        // iterate without holding it.
        List statusListenerSnapshot;
        synchronized (statusListeners) {
            statusListenerSnapshot = new ArrayList(statusListeners);
        }
        return statusListenerSnapshot;
    }

    @Override
    public void addConnectionHandler(ConfigChangeEvent stateNotifier) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).sendMessage(stateNotifier);
        }
        serviceStateNotifier = stateNotifier;
    }

    public final String findApiProviderName() throws NotFoundException {
        // Scans the current config in map order for the first entry whose type equals "API",
        // case-sensitively, and caches its name. When no entry matches, nothing is cached and
        // every call rescans before throwing NotFoundException.
        if (apiProviderName == null) {
            loop:
            for (Map.Entry<String, AuthProviderConfig> entry :
                    MoboConfigInstance.get().getGlobal().getAuthProviders().entrySet()) {
                if (entry.getValue().getType().equals("API")) {
                    apiProviderName = entry.getKey();
                    break loop;
                }
            }
        }
        if (apiProviderName != null) {
            return apiProviderName;
        }
        throw new NotFoundException("API authenticator not configured");
    }

    @Override
    public void setServerName(String serverName) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onUserChanged(serverName);
        }
    }

    public int getAuthServerStatusCode() throws NotFoundException {
        // Without an attached ZTNA status it reports a failed verify and throws NotFoundException;
        // setPort relies on this to skip its broadcast.
        if (ztnaStatus == null) {
            Preconditions2.verify(false, "Checking getAuthServerStatus when ZtnaStatus is null");
            throw new NotFoundException();
        }
        return ztnaStatus.getAuthServerStatus();
    }

    @Override
    public boolean isDnsCaptured(InetSocketAddress address) {
        for(Iterator it = authenticators.values().iterator(); it.hasNext();) {
            if (((AuthProvider) it.next()).isAllowedAddress(address)) {
                return true;
            }
        }
        return false;
    }

    public OutsideProtocol getOutsideProtocol() throws NotFoundException {
        // Same guard as getAuthServerStatusCode; applyOutsideProtocol catches the
        // NotFoundException and returns.
        if(ztnaStatus == null) {
            Preconditions2.verify(false, "Checking outsideProtocol when ZtnaStatus is null");
            throw new NotFoundException();
        }
        return ztnaStatus.getOutsideProtocol();
    }

    public boolean isOutsideProtocolConnected() {
        // Unlike the two getters above, a missing status gives false instead of an exception.
        if(ztnaStatus == null) {
            Preconditions2.verify(false, "Checking isOutsideProtocolConnected when ZtnaStatus is null");
            return false;
        }
        return ztnaStatus.isOutsideProtocolConnected();
    }

    public final String getZtnaProviderName() throws NotFoundException {
        // ZTNA being off wins even over a cached name. A null provider from the capture rules is
        // not cached, so each later call reads the config again.
        if (!vpnPolicy.isZtnaOn()) {
            throw new NotFoundException("ZTNA is not configured");
        }

        if (ztnaProvider == null) {
            ztnaProvider = MoboConfigInstance.get().getGlobal().getZtna().getCaptureRules().getProvider();
        }

        if (ztnaProvider != null) {
            return ztnaProvider;
        }

        throw new NotFoundException("ZTNA is not configured");
    }

    @Override
    public void setExcludedHosts(final Set routes) {
        anyAuthenticatorMatches(new ValueGetter() {
            public Boolean check(NetworkController profile) {
                profile.setExcludedApps(routes);
              return false;
            }
            public Object func(Object profile) {
              return check((NetworkController) profile);
            }
      });
    }

    @Override
    public void setCaptureEnabled(boolean active) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onLoginStateChanged(active);
        }
    }

    @Override
    public boolean isBusy() {
        boolean result = true;
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            if (!((AuthProvider) it.next()).isReady()) {
                result = false;
            }
        }
        return result;
    }

    public final void reloadNetwork() {
        // Called from the connection-type listener registered in the constructor.
        DnsBlockNotifier.resetCachedConfig();
    }

    @Override
    public CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException {
        return getActiveProfile().getCaptureRulesConfig();
    }

    @Override
    public DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException {
        return getActiveProfile().getDnsCaptureConfig();
    }

    @Override
    public OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException {
        return getActiveProfile().getOpenVpnServersConfig();
    }

    @Override
    public OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocol outsideProtocol)
            throws NotFoundException {
        return getActiveProfile().getOutsideProtocolConfig(outsideProtocol);
    }

    @Override
    public void setPort(int port) {
        int errorCode;
        try {
            errorCode = getAuthServerStatusCode();
        } catch (NotFoundException e) {
            Preconditions2.verify(false, "No Authenticator configured for auth server status change: " + e.getMessage());
            return;
        }
        if (errorCode != port) {
            logger.warn("OVPN auth server status change {}", port);
            for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
                ((AuthProvider) it.next()).onErrorCode(port);
            }
        }
    }

    @Override
    public void setNotificationsEnabled(boolean outsideProtocolConnection) {
        boolean outsideProtocolConnected;
        try {
            if (false) {
                throw (NotFoundException) null;
            }
            outsideProtocolConnected = isOutsideProtocolConnected();
        } catch (NotFoundException e) {
            Preconditions2.verify(false, "No Authenticator configured for outside protocol connection change: " + e.getMessage());
            return;
        }
        if (outsideProtocolConnected != outsideProtocolConnection) {
            logger.warn("OVPN Outside Protocol connection change, isConnected={}", outsideProtocolConnection);
            for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
                ((AuthProvider) it.next()).setDebugMode(outsideProtocolConnection);
            }
        }
    }

    /** Whether the active profile's tunnel is up (no active profile: not active). */
    @Override
    public boolean isVpnActive() {
        try {
            return getActiveProfile().isVpnActive();
        } catch (NotFoundException e) {
            return false;
        }
    }

    public boolean isProcessingEvent() {
        return processingEvent;
    }

    public void setConnectionState(boolean connected, boolean authenticated) {
        // Sends both flags unchanged to every provider; onEvent(Flag) calls this with connected
        // set to false.
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).refreshState(connected, authenticated);
        }
    }

    @Override
    public void addStateListener(ReportStateListener stats) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            AuthProvider authenticator = (AuthProvider) it.next();
            if (authenticator instanceof StatusBroadcastProvider) {
                ((StatusBroadcastProvider) authenticator).addStatusListener(stats);
            }
        }
    }

    @Override
    public void setProxyListener(DnsRouteInfo listener) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).setHandler(listener);
        }
    }

    @Override
    public void setCallback(SimpleCallbackAPI listener) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).requestAsync(listener);
        }
    }

    @Override
    public boolean hasAccount(String handleKey) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            if (((AuthProvider) it.next()).isValidKey(handleKey)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isRedirectAllowed(final DnsRouteMap.Route route,
                                 final boolean isCell,
                                 final ValueGetter notifyBlockPageCb,
                                 final ConnectionType activeConnection,
                                 final ConnectionType defaultConnection,
                                 final AddressValidity activeAddrValidity,
                                 final AddressValidity defaultConnAddrValidity) {
        Preconditions2.check(route.getBuffer(isCell) != null && route.getResponseMsg(isCell) != null);
        final boolean[] callerResolved = new boolean[]{false};
        anyAuthenticatorMatches(new ValueGetter() {
            public Boolean check(NetworkController profile) {
                if (profile.isAllowed(route, isCell, notifyBlockPageCb, activeConnection, defaultConnection, activeAddrValidity, defaultConnAddrValidity)) {
                    callerResolved[0] = true;
                }
                return false;
            }
            public Object func(Object profile) {
              return check((NetworkController) profile);
            }
        });
        return callerResolved[0];
    }

    @Override
    public void connect(SimpleCallbackAPI callback) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).fetchAsync(callback);
        }
    }

    @Override
    public void authenticate(String name, SimpleCallbackAPI callback) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            AuthProvider provider = (AuthProvider)it.next();
            provider.getAuthenticator();
            provider.fetchWithKey(name, callback);
            break; // first provider only
        }
    }

    @Override
    public ProxyApi getStatistics() {
        return (ProxyApi) callbackFunction.func(null);
    }

    @EventSubscriber
    @Override
    public void onEvent(PrefChangedEvent prefChangedEvent) {
        logger.debug("Auth: pref change {}", prefChangedEvent.getKey());
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onMessage(prefChangedEvent);
        }
    }

    @Override
    public boolean handleDnsQuery(final boolean ipv6,
                                  final Map dnsQueries,
                                  final AddressValidity remoteValidity,
                                  final int originalTransactId,
                                  final Message[] responseHolderMut) {
        return anyAuthenticatorMatches(new ValueGetter() {
            public Boolean check(NetworkController profile) {
                return profile.processDnsResponse(ipv6, dnsQueries, remoteValidity, originalTransactId, responseHolderMut);
            }
            public Object func(Object profile) {
              return check((NetworkController) profile);
            }
        });
    }

    @Override
    public Set getExcludedHosts() {
        Set defaultRoutes = Constants.getDefaultRoutes();
        Set result = new HashSet();
        if (FeatureManager.isFeatureAllowed(
                FeatureType.ENCRYPT, connectionMonitor.getConnectionType(), connectionContext, true)) {
            logger.warn("DCP enabled, forcing default routes");
            return defaultRoutes;
        }
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            AuthProvider provider = (AuthProvider) it.next();
            Set excludes = provider.getAuthenticator().getExcludedApps();
            // Checked before merging, so one provider asking for default routes overrides the
            // exclusions gathered from earlier providers.
            if (excludes.equals(defaultRoutes)) {
                logger.warn("{} forcing default routes", provider.getConfig().getType());
                return defaultRoutes;
            }
            result.addAll(excludes);
        }
        logger.debug("Routes from authProviders{}: {}", authenticators.values(), result);
        if (!result.isEmpty()) {
            return result;
        }
        return defaultRoutes;
    }

    @Override
    public boolean isBypassed(InetSocketAddress destination) {
      for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
          if (((AuthProvider) it.next()).isDirectAddress(destination)) {
              logger.warn("Blocked destination: {}", destination);
              return true;
          }
      }
      return false;
    }

    @Override
    public boolean isAuthenticated() {
        if (authenticators.isEmpty()) {
            return DnsCaptureHandler.hasRoutingOverride(connectionContext, vpnPolicy);
        }
      return anyAuthenticatorMatches(new ValueGetter() {
          public Boolean check(NetworkController authenticator) {
          return authenticator.isInitialized();
        }
        public Object func(Object authenticator) {
          return check((NetworkController) authenticator);
        }
      });
    }

    @Override
    public boolean isReady() {
        if ( vpnPolicy.isZtnaOn() ) {
          try {
              return getCaptureRulesConfig().hasRulesForDomains();
          } catch (NotFoundException ignored) {
          }
        }
        return false;
    }

    @Override
    public void registerStatusChangeListener(FeatureListener statusHandler) {
        if (!Platform.isOS(Platform.OperatingSystem.IOS_ANY) && Platform.isSdk() && !Platform.isVpnProcess()) {
            logger.warn("Not registering status change listener in non-VPN process {}", Preconditions2.stackTrace(4));
        } else {
            synchronized (statusListeners) {
                statusListeners.add(statusHandler);
            }
        }
    }

    @Override
    public void disconnect(SimpleCallbackAPI cb) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).checkAsync(cb);
        }
    }

    @Override
    public void setCaptureRulesConfig(CaptureRulesConfig captureRules) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).setCaptureRulesConfig(captureRules);
        }
    }

    @Override
    public void setDnsCaptureConfig(DnsCaptureConfig config) throws UnknownHostException {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).setDnsCaptureConfig(config);
        }
    }

    @Override
    public void setOpenVpnServersConfig(OpenVpnServersConfig config) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).setOpenVpnServersConfig(config);
        }
    }

    @Override
    public void setOutsideProtocolConfig(OutsideProtocolConfig config) {
        try {
            NetworkController profile = getActiveProfile();
            profile.setOutsideProtocolConfig(config);
            outsideProtocolManager.configure(config.getProtocol(), profile,
                    cryptoHelper, this, clientContext);
        } catch (NotFoundException e) {
            Preconditions2.verify(false, e.getMessage());
        }
    }

    @Override
    public void refreshAccount(final boolean onlyWatch, SimpleCallbackAPI callback) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).checkWithFlag(onlyWatch, callback);
        }
    }

    @Override
    public void reset() {
        if(serviceStateNotifier != null) {
            serviceStateNotifier.notifyStateChanged();
        } else {
          Preconditions2.fail("ServiceManagerStateNotifier not set");
        }
    }

    @EventSubscriber
    @Override
    public void onEvent(IpHandler brandedOutsideIpEvent) {
        processingEvent = true;
        try {
            for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
                ((AuthProvider) it.next()).onSessionStatusChanged(brandedOutsideIpEvent);
            }
            for (FeatureListener statusListener : (List<FeatureListener>) copyStatusListeners()) {
                statusListener.onIpChanged(brandedOutsideIpEvent.getValue());
            }
        } finally {
            processingEvent = false;
        }
    }

    @EventSubscriber
    @Override
    public void onEvent(OtherVpnActiveEvent vpnDetectedEvent) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onVpnStateChanged(vpnDetectedEvent);
        }
        for (FeatureListener statusListener : (List<FeatureListener>) copyStatusListeners()) {
            statusListener.onOtherVpnActive(vpnDetectedEvent);
        }
    }

    @EventSubscriber
    @Override
    public void onEvent(Flag screenLockEvent) {
        setConnectionState(false, screenLockEvent.getValue());
        for (FeatureListener statusListener : (List<FeatureListener>) copyStatusListeners()) {
          statusListener.onScreenLockChanged(screenLockEvent.getValue());
        }
    }

    @EventSubscriber
    @Override
    public void onEvent(NetworkTrafficRedirectingState networkTrafficRedirectingState) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onNetworkTrafficRedirectingStateChange(networkTrafficRedirectingState);
        }
    }

    @EventSubscriber
    @Override
    public void onEvent(ActivityInjector uhsReceivedRequestNotification) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onRequestStatusChanged(uhsReceivedRequestNotification);
        }
        for (FeatureListener statusListener : (List<FeatureListener>) copyStatusListeners()) {
            statusListener.onRequestReceived(uhsReceivedRequestNotification.getValue());
        }
    }

    @EventSubscriber
    @Override
    public void onEvent(BooleanValue uhsServerConnectionEvent) {
        for (Iterator it = authenticators.values().iterator(); it.hasNext(); ) {
            ((AuthProvider) it.next()).onConnectionStatusChanged(uhsServerConnectionEvent);
        }
        for (FeatureListener statusListener : (List<FeatureListener>) copyStatusListeners()) {
            statusListener.onServerConnectionChanged(uhsServerConnectionEvent.getEnabled());
        }
    }
}

/*
 * Builds the VpnManager as an AuthenticatorManager, passing it every collaborator this method
 * receives plus an anonymous ValueGetter. That getter lets the manager obtain a ProxyApi on
 * demand. Each call to func asks AuthenticatorRegistry for the default authenticator, using
 * collaborators captured from this method's parameters. No authenticator is resolved while the
 * manager is being constructed; the registry is consulted only when the manager invokes the
 * getter.
 */
package app.engine;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureProvider;
import com.velledex.web.net.SocketBinderProvider;
import com.velledex.web.net.SecureSockets.SocketConnector;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;
import app.core.ValueGetter;

import app.cache3.DeviceInfo;
import app.cache3.ManagedConfiguration;

import app.agent.AsdkAgentKt;
import app.agent.GetDatTask;
import auth.provider.AuthenticatorRegistry;
import client.ClientContext;
import app.data.DnsReader;
import app.dns.Dns64ManagerProvider;
import app.events.EventLog;
import app.files.io.CsvFileManagerApi;
import vpn.auth.AuthenticatorManager;
import app.stats3.MmcSession;
import app.parser.ParserApi;
import app.dns2.ProxyApi;
import app.dns2.SharedStateApi;
import app.reporting.AnalyticsTracker;
import app.accounts.VpnManager;
import app.accounts.VpnSessionFactory;

import app.cache2.NetworkStateTracker;

public abstract class EngineFactory {

    /**
     * Parameter order here differs from the argument order in the constructor call.
     * socketBinderProvider moves ahead of dns64ManagerFactory, and logger and enCrypter swap
     * places. Match each value by position against AuthenticatorManager's constructor before
     * reordering anything.
     */
    public static VpnManager createEngine(PreferenceApi config, AsdkAgentKt store,
                                                GetDatTask ipTimeList, UiHelper umsFactory,
                                                DnsReader cacheEngine, ClientContext clientContext,
                                                AnalyticsTracker reporterProvider,
                                                ConnectionVerifier connectionVerifier,
                                                Dns64ManagerProvider dns64ManagerFactory,
                                                MmcSession mmcSession,
                                                NetworkStateTracker connectionMonitorProvider,
                                                DeviceInfo deviceTraits, HttpEngine httpEngine,
                                                ParserApi dnsReverseMapperFactory, 
                                                EventLog logger, CryptoHelperAPI enCrypter,
                                                SocketBinderProvider socketBinderProvider, 
                                                VpnSessionFactory vpnSessionFactory,
                                                ConfigUpdateNotifierAPI configUpdateListener,
                                                IpCaptureRuleRegistry whitelistChecker,
                                                SocketConnector socketConnector,
                                                FeatureManager featureManager,
                                                ManagedConfiguration managedConfig, 
                                                PostureProvider vpnManager,
                                                PostureChecker vpnManagerCache, 
                                                SharedStateApi platformBackendApi,
                                                CsvFileManagerApi localBackendApi) 
    { 
        // The parameters used inside the anonymous ValueGetter are captured by it, so they must
        // stay effectively final. Reassigning any of them in this method would stop the code
        // compiling.
        return new AuthenticatorManager(config, store, ipTimeList, umsFactory, 
                cacheEngine, clientContext, reporterProvider, connectionVerifier, 
                socketBinderProvider, dns64ManagerFactory, mmcSession, 
                connectionMonitorProvider, deviceTraits, httpEngine, 
                dnsReverseMapperFactory, enCrypter, logger, vpnSessionFactory, 
                configUpdateListener, whitelistChecker, socketConnector, 
                featureManager, managedConfig, vpnManager, vpnManagerCache, 
                platformBackendApi, localBackendApi, new ValueGetter() {

                    // Unlike AuthProviderFactory, this lookup consults no provider type and always
                    // asks for the default authenticator. Nothing is cached here, so every call
                    // makes a new registry request.
                    public ProxyApi getProxy(Void arg) {
                        return AuthenticatorRegistry.getDefaultAuthenticator(
                                configUpdateListener, whitelistChecker,
                                config, clientContext, dnsReverseMapperFactory,
                                mmcSession, managedConfig, umsFactory);
                    }

                    // Adapter for the untyped ValueGetter contract. Because Void has no instances,
                    // callers must pass null; any other argument fails the cast with a
                    // ClassCastException.
                    @Override
                    public Object func(Object arg) {
                        return getProxy((Void) arg);
                    }
                });
    }
}

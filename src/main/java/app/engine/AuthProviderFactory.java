/*
 * Builds an authentication provider in two steps. First it looks up a session, a ProxyApi, in
 * AuthenticatorRegistry by the type named in the provider config. Then it hands that session, a
 * SessionDeeplinkProvider wrapping it and the remaining collaborators to the inherited
 * createProvider. The lookup has to come first because the same session object feeds two of
 * createProvider's arguments.
 */
package app.engine;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureProvider;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.SocketBinderProvider;
import com.velledex.web.net.SecureSockets.SocketConnector;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;

import app.cache3.DeviceInfo;
import app.cache3.ManagedConfiguration;
import app.cache3.ServerConfig;

import app.agent.AsdkAgentKt;
import app.agent.GetDatTask;
import auth.provider.AuthProvider;
import auth.provider.AuthenticatorRegistry;
import auth.provider.ProviderFactory;
import client.ClientContext;
import app.data.DnsReader;
import app.files.io.CsvFileManagerApi;
import app.stats3.MmcSession;
import app.parser.ParserApi;
import app.dns2.ProxyApi;
import app.dns2.SharedStateApi;
import app.reporting.AnalyticsTracker;

import app.cache2.ConnectionMonitor;

public class AuthProviderFactory extends ProviderFactory {
    
    /**
     * configUpdateListener, whitelistChecker and managedConfig go only to the registry lookup, not
     * to createProvider. The other parameters pass through unchanged. A NotFoundException from
     * either call is not caught here and reaches the caller.
     */
    @Override
    public AuthProvider createSession(String providerName, AuthProviderConfig providerConfig, 
                                       PreferenceApi config, AsdkAgentKt store,
                                       GetDatTask ipTimeList, UiHelper umsFactory,
                                       DnsReader cacheEngine, ClientContext clientContext,
                                       AnalyticsTracker reporterProvider,
                                       ConnectionVerifier connectionVerifier,
                                       SocketBinderProvider socketBinderProvider,
                                       ServerConfig serverConfig, MmcSession mmcSession,
                                       ConnectionMonitor connectionMonitor,
                                       DeviceInfo deviceTraits, HttpEngine httpEngine, 
                                       ParserApi dnsReverseMapperFactory,
                                       CryptoHelperAPI enCrypter,
                                       ConfigUpdateNotifierAPI configUpdateListener,
                                       IpCaptureRuleRegistry whitelistChecker,
                                       SocketConnector socketConnector,
                                       FeatureManager featureManager, 
                                       ManagedConfiguration managedConfig, 
                                       PostureProvider vpnManager,
                                       PostureChecker vpnManagerCache, 
                                       SharedStateApi platformBackendApi,
                                       CsvFileManagerApi localBackendApi) throws NotFoundException
    {
        // The registry chooses the authenticator from providerConfig.getType() and receives eight
        // collaborators alongside it. These include the three that createProvider does not take.
        ProxyApi session 
                = AuthenticatorRegistry.getAuthenticatorByType(providerConfig.getType(), 
                        configUpdateListener, whitelistChecker,
                        config, clientContext, dnsReverseMapperFactory, 
                        mmcSession, managedConfig, umsFactory);
	// Arguments are positional, and their order differs from this method's own signature:
	// socketConnector, for one, comes after platformBackendApi here. Check each position against
	// createProvider when editing. A new SessionDeeplinkProvider is built on every call around the
	// same session passed a few arguments earlier.
	return super.createProvider(providerName, providerConfig, config, store, 
                ipTimeList, session, umsFactory, cacheEngine, clientContext, 
                reporterProvider, connectionVerifier, socketBinderProvider, 
                serverConfig, mmcSession, connectionMonitor, deviceTraits, 
                httpEngine, new SessionDeeplinkProvider(session), 
                dnsReverseMapperFactory, enCrypter, featureManager, vpnManager,
                vpnManagerCache, platformBackendApi, socketConnector, localBackendApi);
    }
}

/*
 * Declares a factory that turns a host and its auth provider configuration into an AuthProvider.
 * The interface holds no state, so every collaborator the returned provider may use is passed in
 * on the call.
 */
package app.accounts;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureProvider;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.SocketBinderProvider;
import com.velledex.web.net.SecureSockets;

import app.cache2.ConnectionMonitor;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;

import app.cache3.DeviceInfo;
import app.cache3.ServerConfig;
import app.cache3.ManagedConfiguration;

import app.reporting.AnalyticsTracker;
import client.ClientContext;
import app.files.io.CsvFileManagerApi;
import app.data.DnsReader;
import app.stats3.MmcSession;
import app.dns2.SharedStateApi;
import app.agent.GetDatTask;
import app.agent.AsdkAgentKt;
import auth.provider.AuthProvider;
import app.parser.ParserApi;

/**
 * Creates the authentication provider for a host.
 */
public interface VpnSessionFactory {
	
	/**
	 * Takes the host and provider settings plus preferences, crypto, networking, posture,
	 * configuration, reporting and storage helpers. Lookup failure is reported through
	 * NotFoundException rather than a null result, so callers must catch it before using the
	 * provider.
	 */
	AuthProvider createSession(String host, AuthProviderConfig provider, PreferenceApi preferences,
			AsdkAgentKt profileStore, 
			GetDatTask configLoader,
			UiHelper uiHelper,
			DnsReader sessionListener,
			ClientContext clientContext,
			AnalyticsTracker tracker,
			ConnectionVerifier connectionVerifier,
			SocketBinderProvider socketBinder,
			ServerConfig serverConfig,
			MmcSession mmcSession,
			ConnectionMonitor connectionMonitor,
			DeviceInfo deviceInfo,
			HttpEngine httpEngine,
			ParserApi localStore,
			CryptoHelperAPI cryptoHelper,
			ConfigUpdateNotifierAPI cun,
			IpCaptureRuleRegistry iplistRegistry,
			SecureSockets.SocketConnector wr,
			FeatureManager fm,
			ManagedConfiguration mc,
			PostureProvider pd,
			PostureChecker postureChecker,
			SharedStateApi sharedState,
			CsvFileManagerApi csvFileManager
			) throws NotFoundException;
	
}

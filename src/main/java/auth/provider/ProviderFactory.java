package auth.provider;

import app.agent.AsdkAgentKt;
import app.agent.GetDatTask;
import app.accounts.VpnSessionFactory;
import app.reporting.AnalyticsTracker;
import app.cache2.ConnectionMonitor;
import app.cache3.DeviceInfo;
import app.cache3.ServerConfig;
import client.ClientContext;
import app.core.PreferenceApi;
import app.dns2.ConfigBackedSettings;
import app.dns2.ProxyApi;
import app.dns2.SharedStateApi;
import app.files.io.CsvFileManagerApi;
import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;
import app.parser.ParserApi;
import app.stats3.MmcSession;
import app.data.DnsReader;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.common.posture.PostureChecker;
import com.velledex.common.posture.PostureProvider;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.SecureSockets;
import com.velledex.web.net.SocketBinderProvider;

/**
 * Maps a config type string to a concrete provider. Most parameters are accepted only for the
 * broader VpnSessionFactory signature and are not used here.
 */
public abstract class ProviderFactory implements VpnSessionFactory {
   public AuthProvider createProvider(String name, AuthProviderConfig config, PreferenceApi settingsStore, AsdkAgentKt accountSettings, GetDatTask certStore, ProxyApi authenticatorFactory, UiHelper cacheEntryManager, DnsReader httpCaptureConfig, ClientContext logSyncer, AnalyticsTracker analyticsTracker, ConnectionVerifier connectionCheckerFactory, SocketBinderProvider interceptorFactory, ServerConfig eventBus, MmcSession sessionStore, ConnectionMonitor database, DeviceInfo simpleDeviceInfo, HttpEngine httpTransport, DeeplinkHandlerProvider deeplinkHandlerProvider, ParserApi proxyUtils, CryptoHelperAPI cryptoHelper, FeatureManager cacheManager, PostureProvider postureStatus, PostureChecker postureChecker, SharedStateApi deeplinkConfig, SecureSockets.SocketConnector networkCallback, CsvFileManagerApi settings) throws NotFoundException {
      // "API" and "DCP" match case-insensitively, but "EtpLite" must match exactly. A differently
      // cased EtpLite type falls through to NotFoundException.
      if ("API".equalsIgnoreCase(config.getType())) {
         // The cast assumes the factory passed in for the API type is a ConfigBackedSettings. Any
         // other ProxyApi throws ClassCastException here.
         return new ApiProvider(name, config, (ConfigBackedSettings)authenticatorFactory, settingsStore, sessionStore, cacheManager, eventBus, database, cacheEntryManager, networkCallback, settings, cryptoHelper);
      } else if ("DCP".equalsIgnoreCase(config.getType())) {
         return new DcpProvider(name, config, authenticatorFactory, settingsStore, sessionStore, cacheManager, eventBus, database, cacheEntryManager, deeplinkConfig, networkCallback, settings, cryptoHelper);
      } else if ("EtpLite".equals(config.getType())) {
         return new EtpLiteProvider(name, config, authenticatorFactory, settingsStore, sessionStore, cacheManager, eventBus, database, cacheEntryManager, deeplinkConfig, networkCallback, settings, cryptoHelper);
      } else {
         // Unknown and null types both end up here. config.getType() returning null fails every
         // comparison without throwing.
         throw new NotFoundException();
      }
   }
}

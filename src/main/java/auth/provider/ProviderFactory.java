/*
 * Builds the AuthProvider for a config's type: API gives an ApiProvider, DCP a DcpProvider and
 * EtpLite an EtpLiteProvider, and any other type throws NotFoundException. Each provider receives
 * only the collaborators its constructor takes.
 */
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

public abstract class ProviderFactory implements VpnSessionFactory {
   public AuthProvider createProvider(String name, AuthProviderConfig config, PreferenceApi settingsStore, AsdkAgentKt statsCollector, GetDatTask usageStatistics, ProxyApi vpnConfig, UiHelper uiHelper, DnsReader networkGateway, ClientContext clientContext, AnalyticsTracker analyticsTracker, ConnectionVerifier connectionVerifier, SocketBinderProvider socketBinder, ServerConfig serverConfig, MmcSession mmcSession, ConnectionMonitor connMonitor, DeviceInfo deviceInfo, HttpEngine httpEngine, DeeplinkHandlerProvider deeplinkHandlerProvider, ParserApi credentialStore, CryptoHelperAPI cryptoHelper, FeatureManager featureManager, PostureProvider postureProvider, PostureChecker postureChecker, SharedStateApi sharedState, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi) throws NotFoundException {
      // API and DCP are matched without regard to case. A null type matches no branch and ends in
      // NotFoundException.
      if ("API".equalsIgnoreCase(config.getType())) {
         // The cast assumes the vpnConfig passed in for the API type is a ConfigBackedSettings. Any
         // other ProxyApi throws ClassCastException here.
         return new ApiProvider(name, config, (ConfigBackedSettings)vpnConfig, settingsStore, mmcSession, featureManager, serverConfig, connMonitor, uiHelper, protector, fileManagerApi, cryptoHelper);
      } else if ("DCP".equalsIgnoreCase(config.getType())) {
         // "dcp" and "DCP" both select this branch.
         return new DcpProvider(name, config, vpnConfig, settingsStore, mmcSession, featureManager, serverConfig, connMonitor, uiHelper, sharedState, protector, fileManagerApi, cryptoHelper);
      } else if ("EtpLite".equals(config.getType())) {
         // EtpLite is compared with equals, so it must match exactly: "etplite" falls through to
         // NotFoundException.
         return new EtpLiteProvider(name, config, vpnConfig, settingsStore, mmcSession, featureManager, serverConfig, connMonitor, uiHelper, sharedState, protector, fileManagerApi, cryptoHelper);
      } else {
         // Thrown without a message, so callers cannot tell which type was rejected.
         throw new NotFoundException();
      }
   }
}

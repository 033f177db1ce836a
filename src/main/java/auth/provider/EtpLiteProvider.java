/*
 * Provider for the EtpLite type. It wraps an AuthenticatedDnsProxy as its authenticator, created
 * on the first request rather than at construction, and inherits everything else from
 * ExternalBaseProvider.
 */
package auth.provider;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.PreferenceApi;
import app.dns2.AuthenticatedDnsProxy;
import app.dns2.NetworkController;
import app.dns2.ProxyApi;
import app.dns2.SharedStateApi;
import app.files.io.CsvFileManagerApi;
import app.stats3.MmcSession;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.web.net.SecureSockets;

public class EtpLiteProvider extends ExternalBaseProvider {
   public final Object authenticatorLock = new Object();
   /**
    * Null until the first getAuthenticator call. BaseProvider.isAllowedAddress also makes that
    * call, so an address check can create it.
    */
   public AuthenticatedDnsProxy dnsProxy;

   public EtpLiteProvider(String name, AuthProviderConfig config, ProxyApi vpnConfig, PreferenceApi settingsStore, MmcSession mmcSession, FeatureManager featureManager, ServerConfig serverConfig, ConnectionMonitor connMonitor, UiHelper uiHelper, SharedStateApi sharedState, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      // Unlike DcpProvider, no authenticator is built here.
      super(name, config, vpnConfig, settingsStore, mmcSession, featureManager, serverConfig, connMonitor, uiHelper, sharedState, protector, fileManagerApi, cryptoHelper);
   }

   @Override
   public NetworkController getAuthenticator() {
      // A dedicated lock makes concurrent first calls share one AuthenticatedDnsProxy. This is
      // also the only provider that passes sharedState to its authenticator.
      synchronized(this.authenticatorLock) {
         if (this.dnsProxy == null) {
            this.dnsProxy = new AuthenticatedDnsProxy(this, this.vpnConfig, this.settingsStore, this.mmcSession, this.featureManager, this.serverConfig, this.connMonitor, this.uiHelper, this.sharedState, this.protector, this.fileManagerApi, this.cryptoHelper);
         }

         return this.dnsProxy;
      }
   }
}

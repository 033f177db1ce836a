/*
 * Provider for the DCP type. Its authenticator is a DcpAuthenticator built in the constructor from
 * the same arguments ExternalBaseProvider stores. getAuthenticator returns that instance, and
 * rebuilds it from the stored fields only if the public field has been set to null.
 */
package auth.provider;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.PreferenceApi;
import app.dns2.DcpAuthenticator;
import app.dns2.NetworkController;
import app.dns2.ProxyApi;
import app.dns2.SharedStateApi;
import app.files.io.CsvFileManagerApi;
import app.stats3.MmcSession;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets;

import org.slf4j.Logger;

public class DcpProvider extends ExternalBaseProvider {
   public static final Logger LOGGER3;
   /**
    * Public and mutable, but non-null once the constructor finishes.
    */
   public DcpAuthenticator dcpAuthenticator;

   public DcpProvider(String name, AuthProviderConfig config, ProxyApi vpnConfig, PreferenceApi settingsStore, MmcSession mmcSession, FeatureManager featureManager, ServerConfig serverConfig, ConnectionMonitor connMonitor, UiHelper uiHelper, SharedStateApi sharedState, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      super(name, config, vpnConfig, settingsStore, mmcSession, featureManager, serverConfig, connMonitor, uiHelper, sharedState, protector, fileManagerApi, cryptoHelper);
      // Built from the constructor parameters, which equal the fields the superclass just stored.
      // sharedState is not passed to it.
      this.dcpAuthenticator = new DcpAuthenticator(this, vpnConfig, settingsStore, mmcSession, featureManager, serverConfig, connMonitor, uiHelper, protector, fileManagerApi, cryptoHelper);
      // Logged at warn level every time a provider is constructed.
      LOGGER3.warn("DCPAuthenticatorFactory type= {}", config.getType());
   }

   @Override
   public synchronized NetworkController getAuthenticator() {
      if (this.dcpAuthenticator == null) {
         this.dcpAuthenticator = new DcpAuthenticator(this, this.vpnConfig, this.settingsStore, this.mmcSession, this.featureManager, this.serverConfig, this.connMonitor, this.uiHelper, this.protector, this.fileManagerApi, this.cryptoHelper);
      }

      return this.dcpAuthenticator;
   }

   @Override
   public void onResult(SimpleCallbackAPI callback) {
   }

   static {
      LOGGER3 = MoboLogger.INSTANCE.getLogger(DcpProvider.class.getName());
   }
}

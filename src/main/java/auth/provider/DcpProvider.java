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

/**
 * Provider for the "DCP" type. Its authenticator is built eagerly in the constructor.
 */
public class DcpProvider extends ExternalBaseProvider {
   public static final Logger LOGGER3;
   public DcpAuthenticator dcpAuthenticator;

   public DcpProvider(String name, AuthProviderConfig config, ProxyApi authenticator, PreferenceApi settingsStore, MmcSession authenticatorFactory, FeatureManager cacheManager, ServerConfig eventBus, ConnectionMonitor database, UiHelper cacheEntryManager, SharedStateApi deeplinkConfig, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      super(name, config, authenticator, settingsStore, authenticatorFactory, cacheManager, eventBus, database, cacheEntryManager, deeplinkConfig, protector, fileManagerApi, cryptoHelper);
      // Built eagerly, so getAuthenticator normally returns this instance. Its lazy branch only
      // matters if the field is cleared later.
      this.dcpAuthenticator = new DcpAuthenticator(this, authenticator, settingsStore, authenticatorFactory, cacheManager, eventBus, database, cacheEntryManager, protector, fileManagerApi, cryptoHelper);
      LOGGER3.warn("DCPAuthenticatorFactory type= {}", config.getType());
   }

   /**
    * Synchronizes on the provider instance, unlike the other providers, which use a dedicated lock
    * object.
    */
   @Override
   public synchronized NetworkController getAuthenticator() {
      if (this.dcpAuthenticator == null) {
         this.dcpAuthenticator = new DcpAuthenticator(this, this.authenticator, this.settingsStore, this.authenticatorFactory, this.cacheManager, this.eventBus, this.database, this.cacheEntryManager, this.protector, this.fileManagerApi, this.cryptoHelper);
      }

      return this.dcpAuthenticator;
   }

   /**
    * Overridden as a no-op, so the AOID preference change in ExternalBaseProvider has no effect
    * for DCP.
    */
   @Override
   public void onResult(SimpleCallbackAPI verifier) {
   }

   static {
      LOGGER3 = MoboLogger.INSTANCE.getLogger(DcpProvider.class.getName());
   }
}

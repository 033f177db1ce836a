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

/**
 * Provider for the "EtpLite" type. Its authenticator is created lazily on first access.
 */
public class EtpLiteProvider extends ExternalBaseProvider {
   public final Object authenticatorLock = new Object();
   public AuthenticatedDnsProxy dnsProxy;

   public EtpLiteProvider(String name, AuthProviderConfig config, ProxyApi authenticator, PreferenceApi settingsStore, MmcSession authenticatorFactory, FeatureManager cacheManager, ServerConfig eventBus, ConnectionMonitor database, UiHelper cacheEntryManager, SharedStateApi deeplinkConfig, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      super(name, config, authenticator, settingsStore, authenticatorFactory, cacheManager, eventBus, database, cacheEntryManager, deeplinkConfig, protector, fileManagerApi, cryptoHelper);
   }

   @Override
   public NetworkController getAuthenticator() {
      // A dedicated lock makes concurrent first calls share one AuthenticatedDnsProxy. This is
      // also the only provider that passes deeplinkConfig to its authenticator.
      synchronized(this.authenticatorLock) {
         if (this.dnsProxy == null) {
            this.dnsProxy = new AuthenticatedDnsProxy(this, this.authenticator, this.settingsStore, this.authenticatorFactory, this.cacheManager, this.eventBus, this.database, this.cacheEntryManager, this.deeplinkConfig, this.protector, this.fileManagerApi, this.cryptoHelper);
         }

         return this.dnsProxy;
      }
   }
}

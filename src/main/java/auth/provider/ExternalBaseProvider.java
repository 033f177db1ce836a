package auth.provider;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dns2.ProxyApi;
import app.dns2.SharedStateApi;
import app.files.io.CsvFileManagerApi;
import app.problemreport.ConfigChangeEvent;
import app.stats3.MmcSession;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.web.net.SecureSockets;

/**
 * Shared base for DCP and EtpLite. It holds the shared ProxyApi and reacts to AOID preference
 * changes.
 */
public abstract class ExternalBaseProvider extends StatusBroadcastProvider {
   public final ProxyApi authenticator;
   public final PreferenceApi settingsStore;
   public final MmcSession authenticatorFactory;
   public final ServerConfig eventBus;
   public final FeatureManager cacheManager;
   public final ConnectionMonitor database;
   public final UiHelper cacheEntryManager;
   public final SharedStateApi deeplinkConfig;

   public ExternalBaseProvider(String name, AuthProviderConfig config, ProxyApi authenticator, PreferenceApi settingsStore, MmcSession authenticatorFactory, FeatureManager cacheManager, ServerConfig eventBus, ConnectionMonitor database, UiHelper cacheEntryManager, SharedStateApi deeplinkConfig, SecureSockets.SocketConnector networkCallback, CsvFileManagerApi settings, CryptoHelperAPI cryptoHelper) {
      super(name, config, networkCallback, settings, cryptoHelper);
      this.settingsStore = settingsStore;
      this.authenticator = authenticator;
      this.authenticatorFactory = authenticatorFactory;
      this.cacheManager = cacheManager;
      this.eventBus = eventBus;
      this.database = database;
      this.cacheEntryManager = cacheEntryManager;
      this.deeplinkConfig = deeplinkConfig;
   }

   @Override
   public void onMessage(PrefChangedEvent message) {
      PrefKey pref = PrefKey.fromKey(message.getKey());
      // Reacts only when AOID changes to a stored value other than -1. The value -1 is treated as
      // unset and skipped.
      if (pref == PrefKey.AOID && this.settingsStore.getLong(PrefKey.AOID) != -1L) {
         // The callback reads the client result but takes no action on it. Effects depend only on
         // the subclass's onResult.
         this.onResult(new SimpleCallbackAPI() {
            public void handleMessage(ClientMessage result) {
               result.getClientResult();
               ClientResult successful = ClientResult.SUCCESSFUL;
            }

            @Override
            public void callback(Object message) {
               this.handleMessage((ClientMessage)message);
            }
         });
      }

   }

   @Override
   public boolean isSupported() {
      return true;
   }

   @Override
   public void sendMessage(ConfigChangeEvent message) {
      // Delegates to the shared ProxyApi, so every provider built with the same factory sends
      // through one object.
      this.authenticator.sendMessage(message);
   }

   /**
    * Hook with no default behaviour. Subclasses override it to react to the AOID callback.
    */
   public void onResult(SimpleCallbackAPI verifier) {
   }
}

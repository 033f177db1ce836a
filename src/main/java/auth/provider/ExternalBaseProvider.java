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
import com.velledex.common.config.WebApiConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.SecureSockets;

import app.core.TaskScheduler;
import app.core.TextUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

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
   /** The callbacks told once an activation succeeds (checkAsync). */
   public final List<SimpleCallbackAPI> activatedCallbacks = new CopyOnWriteArrayList<>();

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

   @Override
   public void checkAsync(SimpleCallbackAPI verifier) {
      this.activatedCallbacks.add(verifier);
   }

   /**
    * Sends the activation input (ACTIVATION_INPUT) to the configured register call (AuthProviderConfig
    * api); the answer's userId becomes USER_ID and the checkAsync callbacks are told once. A refusal or
    * a failed call goes to the given callback with its message. Without an input or a register call
    * there is nothing to send.
    */
   @Override
   public void fetchAsync(final SimpleCallbackAPI verifier) {
      final String input = this.settingsStore.getString(PrefKey.ACTIVATION_INPUT);
      final String register = AuthProviderConfig.Calls.REGISTER.toString();
      final WebApiConfig api = this.getConfig().getApi();
      final WebApiConfig.WebApiEndpointConfig call;
      try {
         call = api.getCall(register);
      } catch (NotFoundException e) {
         return;
      }
      if (TextUtils2.isEmpty2(input)) {
         return;
      }
      TaskScheduler.INSTANCE.scheduleNow(() -> {
         try {
            HttpURLConnection connection = (HttpURLConnection) new URL(call.getProtocol(), api.getHostname(register),
                  call.getPort(), call.getPath()).openConnection();
            connection.setRequestMethod(call.getMethod());
            connection.setConnectTimeout(api.getTimeoutMillis(register));
            connection.setReadTimeout(api.getTimeoutMillis(register));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(new JSONObject().put("activationInput", input).toString()
                  .getBytes(StandardCharsets.UTF_8));
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (status != 200) {
               verifier.callback(answer.optString("error", "HTTP " + status));
               return;
            }
            this.settingsStore.putString(PrefKey.USER_ID, answer.getString("userId"));
         } catch (IOException | JSONException e) {
            verifier.callback(e.getMessage());
            return;
         }
         for (SimpleCallbackAPI activated : this.activatedCallbacks) {
            this.activatedCallbacks.remove(activated);
            activated.callback(null);
         }
      });
   }

   /**
    * Hook with no default behaviour. Subclasses override it to react to the AOID callback.
    */
   public void onResult(SimpleCallbackAPI verifier) {
   }
}

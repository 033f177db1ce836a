/*
 * Shared base of the DCP and EtpLite providers. It stores the collaborators their authenticators
 * are built from and implements activation over HTTP. fetchAsync posts on TaskScheduler and, on
 * success, releases the callbacks queued by checkAsync; fetchWithKey posts on the caller's thread.
 * Both requests go through api(), which reads this provider's web API from the current global
 * configuration by name, and post(), which sends one JSON body. A preference change to AOID calls
 * the onResult hook.
 */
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
import app.accounts.VpnManager;
import app.stats3.MmcSession;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WebApiConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.SecureSockets;

import app.core.TaskScheduler;
import app.core.TextUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExternalBaseProvider extends StatusBroadcastProvider {
   public final ProxyApi vpnConfig;
   public final PreferenceApi settingsStore;
   public final MmcSession mmcSession;
   public final ServerConfig serverConfig;
   public final FeatureManager featureManager;
   public final ConnectionMonitor connMonitor;
   public final UiHelper uiHelper;
   public final SharedStateApi sharedState;
   /** The callbacks told once an activation succeeds (checkAsync). */
   public final List<SimpleCallbackAPI> activatedCallbacks = new CopyOnWriteArrayList<>();

   public ExternalBaseProvider(String name, AuthProviderConfig config, ProxyApi vpnConfig, PreferenceApi settingsStore, MmcSession mmcSession, FeatureManager featureManager, ServerConfig serverConfig, ConnectionMonitor connMonitor, UiHelper uiHelper, SharedStateApi sharedState, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      super(name, config, protector, fileManagerApi, cryptoHelper);
      this.settingsStore = settingsStore;
      this.vpnConfig = vpnConfig;
      this.mmcSession = mmcSession;
      this.featureManager = featureManager;
      this.serverConfig = serverConfig;
      this.connMonitor = connMonitor;
      this.uiHelper = uiHelper;
      this.sharedState = sharedState;
   }

   @Override
   public void onMessage(PrefChangedEvent message) {
      // Only an AOID change whose stored value is not -1 triggers onResult; for example, a change
      // to 42 calls it, and a reset to -1 or any other key does nothing.
      PrefKey pref = PrefKey.fromKey(message.getKey());
      if (pref == PrefKey.AOID && this.settingsStore.getLong(PrefKey.AOID) != -1L) {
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
      this.vpnConfig.sendMessage(message);
   }

   @Override
   public void checkAsync(SimpleCallbackAPI callback) {
      // Registering does not call the callback. A callback registered twice is called twice on the
      // next success, because the loop in fetchAsync removes one copy per pass over its snapshot.
      this.activatedCallbacks.add(callback);
   }

   /**
    * Sends the activation input (ACTIVATION_INPUT) to the configured register call (AuthProviderConfig
    * api, as the configuration in force has it); the answer's userId becomes USER_ID and the checkAsync
    * callbacks are told once. A refusal or a failed call goes to the given callback with its message.
    * Without an input or a register call there is nothing to send.
    */
   @Override
   public void fetchAsync(final SimpleCallbackAPI callback) {
      final String input = this.settingsStore.getString(PrefKey.ACTIVATION_INPUT);
      final String register = AuthProviderConfig.Calls.REGISTER.toString();
      try {
         // The lookup is made only to see if it throws: a missing register call, or missing
         // provider config, returns silently before anything is scheduled, and the callback is
         // never called.
         api().getCall(register);
      } catch (NotFoundException e) {
         return;
      }
      // An empty or missing input also returns without calling the callback.
      if (TextUtils2.isEmpty2(input)) {
         return;
      }
      // The request runs on TaskScheduler, not on the caller's thread. post reads the
      // configuration again, so a change made in between can still end in NotFoundException, which
      // goes to the callback.
      TaskScheduler.INSTANCE.scheduleNow(() -> {
         try {
            // A missing userId throws JSONException, which goes to the callback, and USER_ID is
            // left unchanged.
            this.settingsStore.putString(PrefKey.USER_ID, post(register, input).getString("userId"));
         } catch (IOException | JSONException | NotFoundException | InvalidInputException e) {
            // The callback receives the exception's message string, which may be null. The success
            // path never calls this callback, only the queued ones.
            callback.callback(e.getMessage());
            return;
         }
         // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop is
         // allowed. Each callback is removed before it runs, so one that calls checkAsync again
         // stays queued for the next activation.
         for (SimpleCallbackAPI activated : this.activatedCallbacks) {
            this.activatedCallbacks.remove(activated);
            activated.callback(null);
         }
      });
   }

   /**
    * Sends the activation invite input (the user's address) to the configured requestinvite call; the
    * callback gets an ActivationInviteResponse: a success once the server sends the invite, else the
    * server's refusal (InvalidInputException with its message) or the failed call.
    */
   @Override
   public void fetchWithKey(String key, SimpleCallbackAPI callback) {
      try {
         // The network call blocks the calling thread. The answer body is discarded, and only
         // success or failure is reported.
         post(AuthProviderConfig.Calls.REQUEST_ACTIVATION_INVITE.toString(), key);
         callback.callback(new VpnManager.ActivationInviteResponse(true, null));
      } catch (IOException | JSONException | NotFoundException | InvalidInputException e) {
         callback.callback(new VpnManager.ActivationInviteResponse(false, e));
      }
   }

   /** The provider's web API in the configuration in force: a new configuration's calls apply at once. */
   private WebApiConfig api() throws NotFoundException {
      return MoboConfigInstance.get().getGlobal().getAuthProviderConfig(this.name).getApi();
   }

   /** Posts {"activationInput": input} to the configured call: its answer, or the server's refusal. */
   private JSONObject post(String callName, String input)
         throws IOException, JSONException, NotFoundException, InvalidInputException {
      final WebApiConfig api = api();
      final WebApiConfig.WebApiEndpointConfig call = api.getCall(callName);
      // The host is looked up for each call by name, while protocol, port and path come from that
      // call's endpoint config.
      HttpURLConnection connection = (HttpURLConnection) new URL(call.getProtocol(), api.getHostname(callName),
            call.getPort(), call.getPath()).openConnection();
      connection.setRequestMethod(call.getMethod());
      // The same per-call value is used for both the connect timeout and the read timeout.
      connection.setConnectTimeout(api.getTimeoutMillis(callName));
      connection.setReadTimeout(api.getTimeoutMillis(callName));
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try {
         // Closing the output stream finishes the request body before getResponseCode sends the
         // request and reads the status.
         try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("activationInput", input).toString()
                  .getBytes(StandardCharsets.UTF_8));
         }
         int status = connection.getResponseCode();
         // Statuses of 400 and above read the error stream, which HttpURLConnection can return as
         // null; then the refusal reads, for example, "HTTP 503".
         InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
         if (in == null) {
            throw new InvalidInputException("HTTP " + status);
         }
         JSONObject answer;
         try (InputStream body = in) {
            // A body that is not a JSON object throws JSONException, for error statuses too.
            answer = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
         }
         // Only exactly 200 counts as success: a 201 with a JSON body becomes
         // InvalidInputException, carrying its "error" field or "HTTP 201".
         if (status != 200) {
            throw new InvalidInputException(answer.optString("error", "HTTP " + status));
         }
         return answer;
      } finally {
         // Disconnecting in finally releases the connection on every path, including when an
         // exception is thrown.
         connection.disconnect();
      }
   }

   /**
    * Hook called by onMessage when AOID changes; it does nothing here, and subclasses override it.
    */
   public void onResult(SimpleCallbackAPI callback) {
   }
}

/*
 * Holds the five values every provider needs and gives AuthProvider its defaults. Callbacks and
 * setters do nothing, isBypassed, isExcluded, isDirectAddress and isValidKey answer false, and
 * getFallbackPort and getDeeplinkHandler throw NotFoundException. A provider reports itself as
 * supported, not ready and not needing login unless it overrides these. Subclasses must supply
 * getAuthenticator, which isAllowedAddress consults.
 */
package auth.provider;

import app.core.ActivityInjector;
import app.core.BooleanValue;
import app.core.IpHandler;
import app.core.OtherVpnActiveEvent;
import app.core.PrefChangedEvent;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.DnsRouteInfo;
import com.velledex.web.net.SecureSockets;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;

public abstract class BaseProvider implements AuthProvider {
   /**
    * Shared by subclasses; StatusBroadcastProvider, for example, logs refused listener
    * registrations through it.
    */
   public static final Logger LOGGER;
   public final AuthProviderConfig config;
   /**
    * Kept so that subclasses can hand it to the authenticators they build.
    */
   public final SecureSockets.SocketConnector protector;
   public final CryptoHelperAPI cryptoHelper;
   public final CsvFileManagerApi fileManagerApi;
   /**
    * ExternalBaseProvider uses this name to look up this provider's entry in the global
    * configuration, so it must match that entry.
    */
   public final String name;

   public BaseProvider(String name, AuthProviderConfig config, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      this.name = name;
      this.config = config;
      this.protector = protector;
      this.fileManagerApi = fileManagerApi;
      this.cryptoHelper = cryptoHelper;
   }

   @Override
   public void notifyOutsideProtocol(OutsideProtocolConfig.OutsideProtocol protocol) {
   }

   @Override
   public void onConnectionStatusChanged(BooleanValue status) {
   }

   @Override
   public void onSessionStatusChanged(IpHandler status) {
   }

   @Override
   public void refreshState(boolean andSettings, boolean clearIps) {
   }

   @Override
   public abstract NetworkController getAuthenticator();

   @Override
   public AuthProviderConfig getConfig() {
      return this.config;
   }

   @Override
   public int getFallbackPort() throws NotFoundException {
      // Callers must treat this exception as meaning there is no fallback port, not as an error.
      throw new NotFoundException("Not applicable");
   }

   @Override
   public boolean isBypassed(InetSocketAddress addr) {
      return false;
   }

   @Override
   public boolean isExcluded(InetSocketAddress addr) {
      return false;
   }

   @Override
   public void onVpnStateChanged(OtherVpnActiveEvent status) {
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public void setActive(boolean active) {
   }

   @Override
   public void onMessage(PrefChangedEvent message) {
   }

   @Override
   public void onRequestStatusChanged(ActivityInjector status) {
   }

   @Override
   public DeeplinkHandlerProvider getDeeplinkHandler() throws NotFoundException {
      // Thrown before any DeeplinkHandlerProvider is consulted, so a provider that doesn't
      // override this has no deeplink support.
      throw new NotFoundException("Deeplink handler not supported");
   }

   @Override
   public boolean isSupported() {
      // ExternalBaseProvider overrides this with the same answer, true.
      return true;
   }

   @Override
   public boolean requiresLogin() {
      return false;
   }

   @Override
   public void onUserChanged(String username) {
   }

   @Override
   public boolean isAllowedAddress(InetSocketAddress addr) {
      // Calling getAuthenticator can create a lazily built authenticator as a side effect. A null
      // authenticator means the address is not allowed.
      NetworkController authenticator = this.getAuthenticator();
      return authenticator != null && authenticator.isLocal(addr);
   }

   @Override
   public void onLoginStateChanged(boolean loggedIn) {
   }

   @Override
   public boolean isReady() {
      // A provider that doesn't override this is never reported as ready.
      return false;
   }

   @Override
   public void onErrorCode(int id) {
   }

   @Override
   public void requestAsync(SimpleCallbackAPI callback) {
   }

   @Override
   public boolean isValidKey(String key) {
      // Every key is rejected unless a subclass overrides this.
      return false;
   }

   @Override
   public void fetchAsync(SimpleCallbackAPI callback) {
   }

   @Override
   public void fetchWithKey(String key, SimpleCallbackAPI callback) {
   }

   @Override
   public boolean isDirectAddress(InetSocketAddress addr) {
      return false;
   }

   @Override
   public void checkAsync(SimpleCallbackAPI callback) {
   }

   @Override
   public void setCaptureRulesConfig(CaptureRulesConfig captureRulesConfig) {
   }

   @Override
   public void setDnsCaptureConfig(DnsCaptureConfig dnsCaptureConfig) throws UnknownHostException {
   }

   @Override
   public void setOpenVpnServersConfig(OpenVpnServersConfig openVpnServersConfig) {
   }

   @Override
   public void setDebugMode(boolean debugMode) {
   }

   @Override
   public void setHandler(DnsRouteInfo handler) {
   }

   @Override
   public void checkWithFlag(boolean networkAvailable, SimpleCallbackAPI callback) {
   }

   static {
      LOGGER = MoboLogger.INSTANCE.getLogger(BaseProvider.class.getSimpleName());
   }
}

/*
 * Turns provider events for the API type into calls on ZtnaStatusChangeListenerAPI listeners, and
 * lazily builds one DefaultConnectionManager as its authenticator. Each status callback first runs
 * the superclass handler, then sends the event to a copy of ztnaListeners, and getListeners
 * returns that copy empty while ZTNA is off. onUserChanged and onErrorCode skip that check, as
 * notifyOutsideProtocol does. The three config setters forward to the authenticator and need
 * getAuthenticator to have created it first, because setActive and refreshState create it only
 * under unit tests.
 */
package auth.provider;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.cache3.ZtnaStatusChangeListenerAPI;
import app.core.ActivityInjector;
import app.core.BooleanValue;
import app.core.IpHandler;
import app.core.OtherVpnActiveEvent;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.dns2.ConfigBackedSettings;
import app.dns2.DefaultConnectionManager;
import app.dns2.NetworkController;
import app.files.io.CsvFileManagerApi;
import app.problemreport.ConfigChangeEvent;
import app.stats3.MmcSession;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthProviderConfig;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Provider for the "API" type. It keeps its own ZTNA listener list in ztnaListeners, separate from
 * the status listeners held by the superclass.
 */
public class ApiProvider extends StatusBroadcastProvider {
   public static final Logger LOGGER2;
   /**
    * Guards only the check-and-create in getAuthenticator; the config setters read authenticator
    * without taking it.
    */
   public final Object authenticatorLock;
   public final ServerConfig serverConfig;
   public final MmcSession mmcSession;
   public final ConnectionMonitor connMonitor;
   public final UiHelper uiHelper;
   public final ConfigBackedSettings vpnConfig;
   public final PreferenceApi settingsStore;
   public final FeatureManager featureManager;
   /**
    * Raw synchronized list of ZtnaStatusChangeListenerAPI instances added by addListener; every
    * read copies it while holding the list's own monitor.
    */
   public final List ztnaListeners;
   /**
    * Stays null until the first getAuthenticator call, and is never reset afterwards.
    */
   public DefaultConnectionManager authenticator;

   public ApiProvider(String name, AuthProviderConfig config, ConfigBackedSettings vpnConfig, PreferenceApi settingsStore, MmcSession mmcSession, FeatureManager featureManager, ServerConfig serverConfig, ConnectionMonitor connMonitor, UiHelper uiHelper, SecureSockets.SocketConnector protector, CsvFileManagerApi fileManagerApi, CryptoHelperAPI cryptoHelper) {
      // The superclass stores protector, fileManagerApi and cryptoHelper, and getAuthenticator
      // later passes them on to DefaultConnectionManager.
      super(name, config, protector, fileManagerApi, cryptoHelper);
      this.authenticatorLock = new Object();
      this.ztnaListeners = Collections.synchronizedList(new ArrayList());
      this.vpnConfig = vpnConfig;
      this.settingsStore = settingsStore;
      this.mmcSession = mmcSession;
      this.featureManager = featureManager;
      this.serverConfig = serverConfig;
      this.connMonitor = connMonitor;
      this.uiHelper = uiHelper;
   }

   @Override
   public void notifyOutsideProtocol(OutsideProtocolConfig.OutsideProtocol protocol) {
      // Unlike the status callbacks, this event reaches listeners whether or not ZTNA is on,
      // because it copies ztnaListeners directly instead of calling getListeners.
      List snapshot;
      // Copying under the list's monitor gives a consistent snapshot, so a listener added during a
      // callback does not disturb the current round of dispatch.
      synchronized(this.ztnaListeners) {
         snapshot = new LinkedList(this.ztnaListeners);
      }

      Iterator iterator = snapshot.iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onOutsideProtocol(protocol);
      }

   }

   @Override
   public void onConnectionStatusChanged(BooleanValue status) {
      // The inherited handler is BaseProvider's empty one; listeners receive the unwrapped
      // getEnabled() value, not the BooleanValue.
      super.onConnectionStatusChanged(status);
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onConnectionStatusChanged(status.getEnabled());
      }

   }

   @Override
   public void onSessionStatusChanged(IpHandler status) {
      // As with the connection callback, listeners get status.getValue() rather than the IpHandler
      // itself.
      super.onSessionStatusChanged(status);
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onSessionStatusChanged(status.getValue());
      }

   }

   @Override
   public void refreshState(boolean andSettings, boolean clearIps) {
      // Both flags are ignored, so the only effect is creating the authenticator when running
      // under unit tests.
      this.initializeForTest();
   }

   @Override
   public NetworkController getAuthenticator() {
      // Checking and creating under the lock means two threads racing on the first call both get
      // the same instance.
      synchronized(this.authenticatorLock) {
         if (this.authenticator == null) {
            // Passes this provider as owner, plus the shared vpnConfig and the collaborators
            // stored at construction.
            this.authenticator = new DefaultConnectionManager(this, this.vpnConfig, this.settingsStore, this.mmcSession, this.featureManager, this.serverConfig, this.connMonitor, this.uiHelper, this.protector, this.fileManagerApi, this.cryptoHelper);
         }

         return this.authenticator;
      }
   }

   @Override
   public void onVpnStateChanged(OtherVpnActiveEvent status) {
      super.onVpnStateChanged(status);
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onVpnStateChanged(status);
      }

   }

   @Override
   public void setActive(boolean active) {
      // refreshState ignores its arguments, so setActive(true) and setActive(false) do the same
      // thing.
      this.refreshState(active, false);
   }

   @Override
   public void onRequestStatusChanged(ActivityInjector status) {
      super.onRequestStatusChanged(status);
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onRequestStatusChanged(status.getValue());
      }

   }

   @Override
   public void sendMessage(ConfigChangeEvent message) {
      // Messages are routed to the shared vpnConfig, not to the per-provider authenticator.
      this.vpnConfig.sendMessage(message);
   }

   @Override
   public void onUserChanged(String username) {
      List snapshot;
      synchronized(this.ztnaListeners) {
         snapshot = new LinkedList(this.ztnaListeners);
      }

      Iterator iterator = snapshot.iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onUserChanged(username);
      }

   }

   @Override
   public void onLoginStateChanged(boolean loggedIn) {
      // This handler does not call the superclass first, and like the status callbacks it reaches
      // no one while ZTNA is off.
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onLoginStateChanged(loggedIn);
      }

   }

   @Override
   public void onErrorCode(int id) {
      List snapshot;
      synchronized(this.ztnaListeners) {
         snapshot = new LinkedList(this.ztnaListeners);
      }

      Iterator iterator = snapshot.iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onErrorCode(id);
      }

   }

   // Listeners are only notified while ZTNA is on.
   public final List getListeners() {
      // isZtnaOn is read on every call, so turning ZTNA on or off takes effect from the next
      // event; the empty list returned while it is off is immutable.
      if (!this.featureManager.isZtnaOn()) {
         return Collections.emptyList();
      } else {
         synchronized(this.ztnaListeners) {
            return new LinkedList(this.ztnaListeners);
         }
      }
   }

   // Creates the authenticator eagerly when running under unit tests.
   public final void initializeForTest() {
      // Outside unit tests this does nothing, and the authenticator waits for an explicit
      // getAuthenticator call.
      if (Platform.isUnitTest()) {
         this.getAuthenticator();
      }

   }

   @Override
   public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
      // The superclass notifies its ReportStateListener list first; the ZTNA listeners are a
      // separate list and come second.
      super.onNetworkTrafficRedirectingStateChange(state);
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onNetworkTrafficRedirectingStateChange(state);
      }

   }

   public void addListener(ZtnaStatusChangeListenerAPI listener) {
      // No duplicate check is made: a listener added twice is told twice per event. Unlike
      // addStatusListener, there is no process check here.
      this.ztnaListeners.add(listener);
   }

   @Override
   public void setCaptureRulesConfig(CaptureRulesConfig captureRulesConfig) {
      // Each of the three setters fails this state check unless getAuthenticator has already
      // created the authenticator.
      Preconditions2.checkState(this.authenticator != null, "Authenticator is null");
      this.authenticator.setCaptureRulesConfig(captureRulesConfig);
   }

   @Override
   public void setDnsCaptureConfig(DnsCaptureConfig dnsCaptureConfig) throws UnknownHostException {
      Preconditions2.checkState(this.authenticator != null, "Authenticator is null");
      this.authenticator.setDnsCaptureConfig(dnsCaptureConfig);
   }

   @Override
   public void setOpenVpnServersConfig(OpenVpnServersConfig openVpnServersConfig) {
      Preconditions2.checkState(this.authenticator != null, "Authenticator is null");
      this.authenticator.setOpenVpnServersConfig(openVpnServersConfig);
   }

   @Override
   public void setDebugMode(boolean debugMode) {
      // Debug mode only goes to the listeners, as onDebugModeChanged; nothing is forwarded to the
      // authenticator.
      Iterator iterator = this.getListeners().iterator();

      while(iterator.hasNext()) {
         ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI)iterator.next();
         listener.onDebugModeChanged(debugMode);
      }

   }

   static {
      LOGGER2 = MoboLogger.INSTANCE.getLogger(ApiProvider.class.getSimpleName());
   }
}

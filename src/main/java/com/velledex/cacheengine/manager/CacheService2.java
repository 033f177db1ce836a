package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;

import app.problemreport.CacheFileManager;
import app.problemreport.ConfigChangeEvent;
import problemreport.PermissionType;

import app.cache.engine.HttpCacheHandler;
import app.core.ValueGetter;

/**
 * Contract for the cache engine service: state, feature flags, tethering and traffic redirection.
 */
public interface CacheService2 extends ConfigChangeEvent {
   void disableFeature(Constants.VpnEvent vpnEvent);

   Class getServiceClass();

   NetworkTrafficRedirectingState getNetworkTrafficRedirectingState();

   void setTethering(boolean enabled);

   boolean isConnected();

   void handleResult(Object result);

   boolean isRunning();

   ValueGetter getTrafficStats();

   void registerCallback(SimpleCallbackAPI handler);

   boolean isFeatureActive(Constants.VpnEvent vpnEvent);

   void setPreference(String pref, boolean val);

   void resetState();

   void setConfig(CacheFileManager appManager);

   void start();

   boolean isEnabled();

   boolean hasPermission(PermissionType permissionType);

   NetworkTrafficRedirectingState getRedirectingState(Integer proxyState, NetworkTrafficRedirectingState currentState);

   NetworkTrafficRedirectingState updateRedirectingState(NetworkTrafficRedirectingState redirectingState);

   boolean isFeatureEnabled(Constants.VpnEvent vpnEvent);

   /**
    * Returns the state that follows the given one; the transitions are up to the implementation.
    */
   ServiceState2 nextState(ServiceState2 stateInt);

   ServiceState2 getState();

   void onConnectionChanged(ConnectionType newConnectionType);

   /** Hands a connectivity (or other system) broadcast to the service; null re-evaluates the current network. */
   void dispatchIntent(android.content.Intent intent);

   /** The user paused (true) or resumed (false) the service. */
   void setPaused(boolean paused);

   /** Turns the service's feature on or off. */
   void setFeatureEnabled(boolean enabled);

   /** True while the Wi-Fi network is behind a captive portal the user has not logged in to. */
   void setCaptivePortalState(boolean captive);

   /** The system changed the app's background data restriction. */
   void handleRestrictBackground();

   /** The handler of the service's own thread: periodic work and preference watchers run on it. */
   android.os.Handler getHandler();

   /** The HTTP request handler of the engine's cache (CacheInitializer.initComponent). */
   void setRequestHandler(HttpCacheHandler handler);

   /** The VPN setup (the user's consent) ended: true when the VPN may start. */
   void onSetupResult(boolean success);

   /** Restarts the VPN connection; force restarts even when it looks connected, resetState forgets the failures. */
   void reconnect(boolean force, boolean resetState);

   /** Moves the service to the given state and returns it (CacheService keeps it as its own state). */
   ServiceState2 transition(ServiceState2 state);

   /** Something the service reacts to happened (e.g. SETTINGS_CHANGE from a settings screen): it evaluates its state again. */
   void notifyEvent(Constants.VpnEvent event);

   /** A screen of the app is shown (true) or left (false); the service may keep running for it. */
   void setActivityShowing(String activityName, boolean showing);

   /** The device's Wi-Fi hotspot was turned on or off. */
   void setWifiApState(boolean enabled);

   /** New Wi-Fi scan results are available. */
   void onScanResults();

   /**
    * Only STARTING and STARTED count as running for DcpWifiPrivacyManager.
    */
   public static enum ServiceState2 {
      UNINITIALIZED,
      STOPPED,
      STOPPING,
      STARTING,
      STARTED,
      FAILED;

      private ServiceState2() {
      }

      /**
       * Builds a new array on every call, so callers may change it without affecting others.
       */
      public static ServiceState2[] allStates() {
         return new ServiceState2[]{UNINITIALIZED, STOPPED, STOPPING, STARTING, STARTED, FAILED};
      }
   }
}

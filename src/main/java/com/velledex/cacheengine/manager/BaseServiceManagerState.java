/*
 * Decides whether a traffic-redirecting service should pause or resume, and keeps the state behind
 * that decision. Event setters such as setDozeMode, setPowerSaveMode, setCaptivePortal, setApState
 * and onSharedPreferenceChange store a flag and then call updatePausingState, which runs
 * setPausingState. That method gets a network snapshot from the subclass's resolveNetworkInfo and
 * saves SSID, BSSID and last network type in Preferences. It checks trial, hotspot, wifi and
 * cellular policy and SIM restrictions, then calls applyPause, applyPausingApp or applyResume.
 * evaluatePausingState runs the same decision without applying it, and subclasses fill in the
 * abstract methods and may override the empty hooks.
 */
package com.velledex.cacheengine.manager;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.telephony.TelephonyManager;

import app.core.config.feature.Features;
import app.core.config.remote.provider.SimRestrictionProvider;
import app.core.config.service.ServiceTypeProvider;
import com.velledex.manager.EventBus;
import app.core.device.SimInfo;
import app.core.device.WifiInfoProvider;
import app.core.net.mitm.MitmConfig;
import app.core.net.mitm.MitmSession;
import app.core.net.state.NetworkProvider;
import app.core.net.state.NetworkState;
import app.core.notify.StateNotifier;
import app.core.notify.TrafficNotifier;
import app.core.service.state.DeviceNetworkStatus;
import app.core.service.state.NetworkStatus;
import app.core.service.state.NotificationController;
import app.core.service.state.RestrictionReporter;
import app.core.service.state.ServiceManagerState;
import app.core.service.state.VpnSettings;
import app.core.service.state.VpnStarter;
import app.core.util.Callback;
import app.core.Checks;
import app.core.ConnectionChangedEvent;
import app.core.util.Func;
import app.core.util.NetworkSession;
import app.core.util.PreferenceChangeEvent;
import app.core.util.Preferences;
import app.core.util.SecurityChecker;
import app.core.util.TrialState;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Subclasses supply the abstract methods; initializeControllers runs from this constructor, before
 * any subclass constructor body or field initializer, so an override there sees the subclass's own
 * fields still unassigned.
 */
public abstract class BaseServiceManagerState implements ServiceManagerState {
   public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BaseServiceManagerState.class.getSimpleName());
   public final VpnStarter vpnStarter;
   public final WifiInfoProvider wifiInfoProvider;
   public final NetworkState networkState;
   public final NetworkProvider networkProvider;
   public final SecurityChecker securityChecker;
   public final ServiceTypeProvider serviceTypeProvider;
   public final SimRestrictionProvider simRestrictionProvider;
   public final SimInfo simInfo;
   public final RestrictionReporter restrictionReporter;
   public final VpnSettings vpnSettings;
   public final StateNotifier stateNotifier;
   public final TrafficNotifier trafficNotifier;
   /**
    * Null until setApState is first called; the null lets that first call always trigger an
    * evaluation, and isHotspotOn treats null as off.
    */
   public Boolean apStateEnabled;
   public boolean powerSaveMode = false;
   public boolean dozeMode = false;
   public boolean pauseAndResume = false;
   public boolean servicePaused = false;
   public boolean wifiConnectedForSecure = false;
   public boolean vpnDisconnected = false;
   public boolean captivePortal = false;
   /**
    * Zero means no MCC MNC failure seen yet, a positive value is the time in millis of the first
    * failure while retries continue, and -1 means the retry window has passed; this class never
    * moves it back from -1, so isMccMncUnavailable keeps reporting true after that.
    */
   public long mccMncFailureTime = 0L;
   /**
    * One entry per source that reports the main UI as shown; the UI counts as shown while any
    * entry remains, and since it is a set, showing the same source twice still needs only one hide
    * call to remove it.
    */
   public final Set<String> showingMainUiSet = Collections.synchronizedSet(new HashSet());
   public NetworkTrafficRedirectingState trafficRedirectState;
   public EventBus eventBus;
   public ClientController clientController;
   /**
    * Value last passed to setServiceState; an int field, so it reads 0 before the first call.
    */
   public int lastServiceState;
   public final NotificationController metricsLogger;
   /**
    * Wraps the same Preferences as prefs so the last network type survives across evaluations and
    * restarts of this object.
    */
   public final BaseServiceManagerState.NetworkTypeTracker connectionTracker;
   public MitmConfig mitmConfig;
   /**
    * Keys whose change makes onSharedPreferenceChange re-run the pause decision; changes to any
    * other key are ignored there.
    */
   public Set<String> preferenceKeys;
   public TrialState trialState;
   /**
    * Network seen on the previous connected evaluation, or when ENABLED was turned off; a
    * disconnect does not clear it, so rejoining the same network is still compared against it.
    */
   public NetworkSession lastWifiSession;
   public final Preferences prefs;
   public boolean foregroundService;

   public BaseServiceManagerState(VpnStarter vpnStarter, Preferences prefs, WifiInfoProvider wifiInfoProvider, NetworkState networkState, NetworkProvider networkProvider, SecurityChecker securityChecker, ServiceTypeProvider serviceTypeProvider, SimRestrictionProvider simRestrictionProvider, SimInfo simInfo, RestrictionReporter restrictionReporter, TrafficNotifier notifier, EventBus eventBus, VpnSettings vpnSettings, MitmConfig mitmConfig, StateNotifier stateNotifier, TrialState trialState, NotificationController metricsLogger) {
      // Redirecting starts as STOPPED, so the first setNetworkTrafficRedirectingState call with
      // STARTING is not filtered out.
      this.trafficRedirectState = NetworkTrafficRedirectingState.STOPPED;
      // Filled by an anonymous HashSet subclass's instance initializer; being an inner class, the
      // set keeps a reference to this object.
      this.preferenceKeys = new HashSet<String>() {
         {
            this.add(MelvinorPreference.ENABLED.getKey());
            this.add(MelvinorPreference.LICENSE_ACTIVE.getKey());
            this.add(MelvinorPreference.PAUSE_APP.getKey());
            this.add(MelvinorPreference.OPTIMIZATION_LEVEL.getKey());
            this.add(MelvinorPreference.WIFI_PRIVACY.getKey());
            this.add(MelvinorPreference.BLACKLIST_ENABLED.getKey());
            this.add(MelvinorPreference.DNS_USE_SAFE_DNS.getKey());
            this.add(MelvinorPreference.ALLOW_WIFI_COMPRESSION.getKey());
            this.add(MelvinorPreference.VPN_REVOKED.getKey());
            this.add(MelvinorPreference.FORWARD_ALL_CELLULAR_TRAFFIC.getKey());
            this.add(MelvinorPreference.DCP_MAX_SERVER_QUOTA.getKey());
            this.add(MelvinorPreference.DCP_SERVER_REGION.getKey());
            this.add(MelvinorPreference.PROTECT_SECURE_WIFIS.getKey());
            this.add(MelvinorPreference.WIFI_LOADBAL_ENABLED.getKey());
            this.add(MelvinorPreference.DOUBLE_TAP.getKey());
         }
      };
      this.lastWifiSession = null;
      this.vpnStarter = vpnStarter;
      this.prefs = prefs;
      this.wifiInfoProvider = wifiInfoProvider;
      this.networkState = networkState;
      this.networkProvider = networkProvider;
      this.securityChecker = securityChecker;
      this.serviceTypeProvider = serviceTypeProvider;
      this.simRestrictionProvider = simRestrictionProvider;
      this.simInfo = simInfo;
      this.restrictionReporter = restrictionReporter;
      this.trafficNotifier = notifier;
      this.eventBus = eventBus;
      this.vpnSettings = vpnSettings;
      this.connectionTracker = new BaseServiceManagerState.NetworkTypeTracker(prefs);
      this.mitmConfig = mitmConfig;
      this.stateNotifier = stateNotifier;
      this.trialState = trialState;
      this.metricsLogger = metricsLogger;
      // Called after every dependency field is assigned but before the connection callback is
      // registered, so controllers built here cannot receive a callback during construction.
      this.initializeControllers();
      // On each connection-type change reported by networkState, clears
      // DISABLED_EXCESSIVE_RESTARTS if it is set; when it is already false nothing is written or
      // logged.
      Callback<ConnectionType> connectionChangeCb = new Callback<ConnectionType>() {
         @Override
         public void callback(ConnectionType connectionChangeEvent) {
            if (BaseServiceManagerState.this.prefs.getBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS)) {
               BaseServiceManagerState.LOG.warn("Clearing {} for network change", MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS.getKey());
               BaseServiceManagerState.this.prefs.putBoolean(MelvinorPreference.DISABLED_EXCESSIVE_RESTARTS, false);
            }

         }
      };
      // This class never removes the callback, so it stays registered for as long as networkState
      // keeps its list.
      this.networkState.connectionChangeCallbacks.add(connectionChangeCb);
   }

   @Override
   public void setClientController(ClientController agent) {
      this.clientController = agent;
   }

   @Override
   public void setForegroundService(boolean foreground) {
      this.foregroundService = foreground;
   }

   @Override
   public int getServiceState() {
      return this.lastServiceState;
   }

   @Override
   public boolean updatePausingState(Constants.VpnEvent stateChange) {
      // Applies the decision (force false); no connection info is passed, so resolveNetworkInfo
      // receives null and must build the snapshot itself.
      return this.setPausingState(false, (Object)null, stateChange);
   }

   @Override
   public boolean evaluatePausingState(Constants.VpnEvent stateChange) {
      // Same decision with force true, so no apply method or onResumed runs; the return value
      // reports what would happen.
      return this.setPausingState(true, (Object)null, stateChange);
   }

   @Override
   public boolean isShowingMainUI() {
      // The UI counts as shown while any source is still registered; an empty set means hidden.
      boolean showingMainUI = !this.showingMainUiSet.isEmpty();
      LOG.info("isShowingMainUI: {}", showingMainUI);
      return showingMainUI;
   }

   @Override
   public void setShowingMainUI(String showingUISource, boolean showingUI) {
      if (showingUI) {
         this.showingMainUiSet.add(showingUISource);
      } else {
         this.showingMainUiSet.remove(showingUISource);
      }

      LOG.info("setShowingMainUI: {}/{}", showingUISource, showingUI);
   }

   @Override
   public int setServiceState(int serviceState) {
      // Stored before applyServiceState runs, so getServiceState already returns the new value if
      // the subclass reads it back during the apply.
      this.lastServiceState = serviceState;
      this.applyServiceState(serviceState);
      return serviceState;
   }

   // Evaluates the connection and decides between pausing and resuming; returns true when paused.
   // With force set, the decision is only evaluated and not applied.
   public final boolean setPausingState(boolean force, Object connectionInfo, Constants.VpnEvent stateChange) {
      // The snapshot is later cast to DeviceNetworkStatus without a check, so resolveNetworkInfo
      // must return that type; handing it to the tracker lets checkNetworkTypeChanged read the
      // same snapshot further down.
      NetworkStatus networkInfo = this.resolveNetworkInfo(connectionInfo);
      BaseServiceManagerState.NetworkTypeTracker tracker = this.connectionTracker;
      tracker.currentNetworkInfo = networkInfo;
      // With a usable snapshot, a connected network seeds LAST_NETWORK_TYPE only if it was never
      // stored, and a disconnect stores -1; after a disconnect the next connected evaluation
      // therefore differs from -1 and checkNetworkTypeChanged reports a change.
      if (tracker.isWifiInfoAvailable()) {
         DeviceNetworkStatus trackedInfo = (DeviceNetworkStatus)networkInfo;
         if (trackedInfo.isConnected()) {
            if (!tracker.preferences.contains(MelvinorPreference.LAST_NETWORK_TYPE, false)) {
               tracker.saveNetworkType(trackedInfo.getType());
               LOG.warn("Initialized network type {}", tracker.getLastNetworkType());
            }
         } else {
            LOG.warn("Disconnected from network type {}", tracker.getLastNetworkType());
            tracker.saveNetworkType(-1);
         }
      }

      LOG.warn("Connection change, service manager state: {} for {}", networkInfo, stateChange);
      // Read once and used below for the wifi-allowed and cellular-allowed policies.
      GlobalConfig config = MoboConfigInstance.get().getGlobal();
      boolean pauseForConnectionState;
      // A pending license check on a license event, or an expired trial, forces a pause and skips
      // every network check in the else branch; the network-type tracking and the ENABLED checks
      // further down still run.
      if (stateChange.equals(Constants.VpnEvent.LICENSES_CHANGE) && this.isLicenseCheckPending()) {
         pauseForConnectionState = true;
      } else if (this.trialState.isExpired()) {
         LOG.warn("Trial: pausing due to passing trial end date");
         pauseForConnectionState = true;
      } else {
         DeviceNetworkStatus connectedInfo = (DeviceNetworkStatus)networkInfo;
         // Built only when connected; its name is the SSID on wifi and the connection type name
         // otherwise, falling back to the type name when the wifi SSID is null, so a wifi with no
         // readable SSID is named WIFI.
         NetworkSession nextWifiSession = null;
         if (connectedInfo.isConnected()) {
            ConnectionType connectionType = connectedInfo.getConnectionType();
            String ssid = null;
            if (connectedInfo.getConnectionType() == ConnectionType.WIFI) {
               ssid = this.wifiInfoProvider.getSsid();
            } else {
               ssid = connectedInfo.getConnectionType().name();
            }

            nextWifiSession = new NetworkSession(connectionType, (String)null, WifiSecuritySubType.NOT_APPLICABLE);
            if (ssid == null) {
               nextWifiSession.name = connectionType.name();
            } else {
               nextWifiSession.name = ssid;
            }
         }

         // Any state other than connected wifi, including a cellular connection, is reported to
         // the notifier as a disconnect at the current time.
         if (connectedInfo.isWifiConnected()) {
            this.trafficNotifier.onWifiConnected(this.wifiInfoProvider.getSsid());
         } else {
            this.trafficNotifier.onDisconnected(System.currentTimeMillis());
         }

         // Roaming if either the active network or the telephony network reports it
         NetworkInfo activeNetworkInfo = connectedInfo.networkInfo;
         boolean roaming;
         if (activeNetworkInfo == null || !activeNetworkInfo.isRoaming()) {
            TelephonyManager telephonyManager = connectedInfo.telephonyManager;
            roaming = telephonyManager != null && telephonyManager.isNetworkRoaming();
         } else {
            roaming = true;
         }

         // Pushed on every evaluation that gets this far, so the checker always holds the roaming
         // state of the latest snapshot.
         this.securityChecker.setRoaming(roaming);
         boolean pauseForVpn;
         // Only with ENABLED set does the network decide pauseForVpn; show(11) in the disabled
         // branch below is cancelled here, so it disappears once the service is enabled again.
         if (this.prefs.getBoolean(MelvinorPreference.ENABLED)) {
            this.metricsLogger.cancel(11);
            // With no network the stored SSID and the secure-wifi flag are dropped, so the next
            // wifi join is seen as a new network.
            if (!connectedInfo.hasNetwork()) {
               LOG.warn("No network, pausing vpn");
               this.prefs.putString(MelvinorPreference.SSID, (String)null);
               this.wifiConnectedForSecure = false;
               pauseForVpn = true;
            } else {
               LOG.warn("networkInfo type: {} type name: {}", connectedInfo.getType(), connectedInfo.networkInfo.getTypeName());
               this.onNetworkConnected(connectedInfo);
               connectedInfo.isWifiAp();
               boolean clearSsid;
               // Hotspot on pauses and keeps the SSID; wifi with an UNINITIALIZED supplicant on a
               // blocked network pauses; a COMPLETED supplicant pauses only when the global config
               // disallows wifi; any other supplicant state, or not being on wifi, clears the SSID
               // and lets shouldBlockNetwork decide.
               if (this.isHotspotOn(connectedInfo)) {
                  LOG.warn("Hotspot on, pausing");
                  clearSsid = false;
                  pauseForVpn = true;
               } else if (connectedInfo.isWifiConnected()) {
                  if (connectedInfo.supplicantState == SupplicantState.UNINITIALIZED && connectedInfo.shouldBlockNetwork()) {
                     clearSsid = false;
                     pauseForVpn = true;
                  } else if (connectedInfo.supplicantState == SupplicantState.COMPLETED) {
                     // Subclass hook, called only for a completed wifi association and before the
                     // wifi-allowed policy is checked.
                     this.onWifiStateCompleted(stateChange);
                     if (!config.isWifiAllowed()) {
                        LOG.warn("Wifi not allowed, pausing vpn");
                        clearSsid = false;
                        pauseForVpn = true;
                     } else {
                        clearSsid = false;
                        pauseForVpn = false;
                     }
                  } else {
                     clearSsid = true;
                     pauseForVpn = false;
                  }
               } else {
                  this.prefs.putString(MelvinorPreference.SSID, (String)null);
                  this.wifiConnectedForSecure = false;
                  clearSsid = true;
                  pauseForVpn = false;
               }

               // In the clearSsid cases the false chosen above is replaced by shouldBlockNetwork,
               // so a blocked network still pauses; for example, cellular on a blocked network
               // ends with pauseForVpn true.
               if (clearSsid) {
                  this.prefs.putString(MelvinorPreference.SSID, (String)null);
                  pauseForVpn = connectedInfo.shouldBlockNetwork();
               }
            }
         } else {
            // While disabled, show(11) runs only when the config asks to notify for this
            // connection type and the network differs from lastWifiSession; re-evaluating the same
            // network neither shows nor cancels, so an existing one is left as it is.
            if (nextWifiSession != null && MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().isNotifyOnDisable(nextWifiSession.connectionType)) {
               if (this.lastWifiSession == null || !this.lastWifiSession.equals(nextWifiSession)) {
                  this.metricsLogger.show(11);
               }
            } else {
               this.metricsLogger.cancel(11);
            }

            // Network state never pauses a disabled service here, but the final ENABLED check
            // still returns true.
            pauseForVpn = false;
         }

         // Updated after the notification check so that check compared against the previous
         // network.
         if (nextWifiSession != null) {
            this.lastWifiSession = nextWifiSession;
         }

         LOG.warn("wifi: isWifiConnectedForSecure={} connected={} suppState={}", this.wifiConnectedForSecure, connectedInfo.isWifiConnected(), connectedInfo.getSupplicantState());
         LOG.warn("wifiEnabled? {}, suppState: {} ", connectedInfo.isWifiEnabled(), connectedInfo.getSupplicantState());
         // The previous SSID only decides whether the clearing below is logged.
         String previousSsid = this.prefs.getString(MelvinorPreference.SSID);
         if (previousSsid == null) {
            previousSsid = "";
         }

         String newSsid = this.wifiInfoProvider.getSsid();
         if (newSsid == null) {
            newSsid = "";
         }

         // Since && binds tighter than ||, this clears the stored SSID for a wifi still at
         // ASSOCIATED, or for a type-0 snapshot with a network; the next evaluation then compares
         // the current SSID against an empty stored one and sees a network change.
         if (connectedInfo.isWifiEnabled() && connectedInfo.supplicantState == SupplicantState.ASSOCIATED || connectedInfo.getType() == 0 && connectedInfo.hasNetwork()) {
            // Only the log depends on this check; the SSID is cleared either way.
            if (!previousSsid.isEmpty() || !newSsid.equals(previousSsid)) {
               LOG.warn("Clearing SSID");
            }

            this.prefs.putString(MelvinorPreference.SSID, (String)null);
         }

         boolean bssidChanged;
         String bssid = null;
         // A BSSID is tracked only for connected wifi with type 1; otherwise both BSSID and access
         // point id are reset and no change is reported. Comparison ignores case and treats null
         // as empty, so the same BSSID reported in other letter case is not a change.
         if (connectedInfo.isWifiConnected() && connectedInfo.isConnected() && connectedInfo.getType() == 1) {
            bssid = this.wifiInfoProvider.getBssid();
            String currentBssid = bssid == null ? "" : bssid;
            String storedBssid = this.prefs.getString(MelvinorPreference.BSSID);
            bssidChanged = !currentBssid.equalsIgnoreCase(storedBssid == null ? "" : storedBssid);
            // Null or shorter than 8 characters is rejected: the stored values are reset and
            // updateBssid is skipped even if the value differed.
            if (bssid == null || bssid.length() < 8) {
               LOG.error("Invalid bssid={}, ssid={}", bssid, newSsid);
               this.prefs.putString(MelvinorPreference.BSSID, (String)null);
               this.prefs.putLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID, 0L);
               bssidChanged = false;
            }
         } else {
            this.prefs.putString(MelvinorPreference.BSSID, (String)null);
            this.prefs.putLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID, 0L);
            bssidChanged = false;
         }

         // updateBssid runs only on an actual change; the log then reads BSSID and access point id
         // back from preferences.
         if (bssidChanged) {
            this.updateBssid(bssid, newSsid);
            LOG.warn("New bssid={}, networkAccessPointID={}", this.prefs.getString(MelvinorPreference.BSSID), this.prefs.getLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID));
         }

         String lastSsid = this.prefs.getString(MelvinorPreference.SSID);
         // Compares with the stored SSID, which the steps above may just have cleared, ignoring
         // case and treating null as empty; a stored null and current Cafe is a change, while both
         // null is not.
         boolean networkChange = !newSsid.equalsIgnoreCase(lastSsid == null ? "" : lastSsid);
         boolean wifiWarning;
         // The VPN-disconnect check runs only for fully connected wifi; the local flag is true
         // only on the first disconnect broadcast, and the field keeps later ones from
         // re-triggering until an SSID change resets it.
         if (connectedInfo.isWifiEnabled() && connectedInfo.supplicantState == SupplicantState.COMPLETED && connectedInfo.getType() == 1 && connectedInfo.isConnected()) {
            Intent intent = connectedInfo.intent;
            boolean vpnDisconnected = false;
            if (intent != null) {
               NetworkInfo extraNetworkInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
               // Type 17 is a VPN network
               if (extraNetworkInfo != null && extraNetworkInfo.getType() == 17 && extraNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                  LOG.warn("Vpn disconnected");
                  if (!this.vpnDisconnected) {
                     vpnDisconnected = true;
                     this.vpnDisconnected = true;
                  }
               }
            }

            if (networkChange) {
               // Logged before handleSsidChange writes the new SSID, so the second value is the
               // old stored one.
               LOG.warn("New SSID={}, previous SSID={}", newSsid, this.prefs.getString(MelvinorPreference.SSID));
               this.vpnDisconnected = false;
            }

            // handleSsidChange stores newSsid, so the next evaluation on the same network sees no
            // change and does not call it again.
            if (networkChange || vpnDisconnected) {
               this.handleSsidChange(newSsid, networkChange, vpnDisconnected);
            }

            // A captive portal suppresses the warning even when the provider says the SSID should
            // warn.
            wifiWarning = this.wifiInfoProvider.shouldWarn(newSsid) && !this.networkState.captive;
            LOG.warn("wifi state: ssid={} ssidChanged={} shouldWarn={}/{} iscaptive={}", newSsid, networkChange, wifiWarning, this.wifiInfoProvider.shouldWarn(newSsid), this.networkState.captive);
         } else {
            wifiWarning = false;
         }

         // Run in this order for every evaluation that reaches the network checks: refresh the
         // wifi list, call the subclass hook, refresh the service state, and only then mark the
         // network secure and decide the pause.
         this.networkState.refreshWifis(true);
         this.onNetworkChangeApplied(connectedInfo, networkChange);
         this.refreshServiceState();
         // Establishing-VPN, license and service-state-update events never mark the wifi as
         // connected for the secure feature.
         if (wifiWarning && stateChange != Constants.VpnEvent.ESTABLISHING_VPN && stateChange != Constants.VpnEvent.LICENSES_CHANGE && stateChange != Constants.VpnEvent.SERVICE_STATE_UPDATE) {
            this.markWifiConnectedForSecure(stateChange);
         }

         // The default shouldPauseForSsid returns pauseForVpn as is; isSimRestricted is consulted
         // only when not already pausing, so its retry scheduling and restriction reports are
         // skipped when another reason pauses.
         pauseForConnectionState = this.shouldPauseForSsid(pauseForVpn, newSsid);
         if (!pauseForConnectionState) {
            pauseForConnectionState = this.isSimRestricted();
         }

         // Uses networkProvider's current network rather than this snapshot, so a non-wifi current
         // network pauses when the config disallows cellular.
         if (!pauseForConnectionState && !config.isCellularAllowed() && this.networkProvider.getCurrentNetwork().connectionType != ConnectionType.WIFI) {
            LOG.warn("Cellular not allowed, pausing");
            pauseForConnectionState = true;
         }

         // onNetworkBlocked is called only when the result is a pause and the snapshot reports a
         // blocked network.
         if (pauseForConnectionState && connectedInfo.shouldBlockNetwork()) {
            LOG.error("{} NETWORK BLOCKED", connectedInfo.networkInfo.getTypeName());
            this.onNetworkBlocked();
         }

         LOG.warn("shouldPause: {}", pauseForConnectionState);
      }

      boolean isVpnRevoked = false;
      // Runs whether or not the trial or license branch above was taken; it also saves the current
      // type, so each type change is reported once.
      if (this.connectionTracker.checkNetworkTypeChanged()) {
         ConnectionType activeInterface = this.networkState.activeType;
         String ssid = this.wifiInfoProvider.getSsid();
         LOG.warn("onConnectionEvaluated: active={} curSsid={} suppState={}", activeInterface, ssid, ((DeviceNetworkStatus)this.connectionTracker.currentNetworkInfo).getSupplicantState());
         // On a network-type change the captive flag and MITM detection are cleared, and onWifi
         // follows the new active interface.
         MitmConfig mitmConfig = this.mitmConfig;
         mitmConfig.captivePortal = false;
         mitmConfig.onWifi = activeInterface.equals(ConnectionType.WIFI);
         MitmSession session = mitmConfig.session;
         // Keeps the MITM decision only when rejoining the same wifi within the session threshold
         if (!activeInterface.equals(ConnectionType.WIFI)) {
            MitmSession.LOG.warn("MITM connectionType!=WIFI, set disconnectionTime");
            // Leaving wifi records the time, which the threshold branch below measures against.
            session.disconnectionTime = System.currentTimeMillis();
         } else if (!session.ssid.equals(ssid)) {
            MitmSession.LOG.warn("MITM connecting to new wifi, reset ssid and isMITMAllowed");
            session.ssid = "";
            session.mitmAllowed = false;
         } else if (session.disconnectionTime != null && System.currentTimeMillis() - session.disconnectionTime > MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession() * 1000L) {
            MitmSession.LOG.warn("MITM connecting to same wifi but outside of threshold");
            session.mitmAllowed = false;
            session.ssid = "";
         } else {
            MitmSession.LOG.warn("MITM connecting to same wifi but within threshold");
         }

         mitmConfig.detected = false;
         // Posted only on a network-type change, after the MITM state is updated, so subscribers
         // see the reset values.
         this.eventBus.post(new ConnectionChangedEvent(activeInterface));
      }

      if (this.prefs.getBoolean(MelvinorPreference.ENABLED)) {
         // A non-null PAUSE_APP pauses at once, before power, doze and captive checks, and
         // applyPausingApp is skipped when force is set.
         String pausingApp = this.prefs.getString(MelvinorPreference.PAUSE_APP);
         if (pausingApp != null) {
            f.a.b.a.a.W("setPausingState: pausingApp=", pausingApp, LOG);
            if (!force) {
               this.applyPausingApp(pausingApp);
            }

            return true;
         }

         boolean pauseForCaptivePortal;
         boolean isServicePaused;
         // Resume needs all of: power save off, not dozing unless running as a foreground service,
         // no connection-based pause, no captive portal for a VPN service, pauseAndResume off, the
         // starter not paused and the VPN not revoked; any failure falls through to pause.
         if (!this.isPowerSaveMode() && !(this.dozeMode && !this.foregroundService) && !pauseForConnectionState) {
            if (this.serviceTypeProvider.getServiceType() == ServiceType.VPN) {
               LOG.warn(f.a.b.a.a.G("Pausing for CP: ").append(this.captivePortal).toString());
               // Only a VPN service type pauses for a captive portal; other service types ignore
               // it.
               pauseForCaptivePortal = this.captivePortal;
            } else {
               pauseForCaptivePortal = false;
            }

            if (!pauseForCaptivePortal && !this.pauseAndResume) {
               isServicePaused = this.vpnStarter.isServicePaused(true);
               if (!isServicePaused) {
                  isVpnRevoked = this.prefs.getBoolean(MelvinorPreference.VPN_REVOKED);
                  if (!isVpnRevoked) {
                     LOG.debug("setPausingState: RESUME");
                     if (!force) {
                        // onResumed runs before applyResume, and neither runs when force is set.
                        this.onResumed();
                        this.applyResume();
                     }

                     return false;
                  }
               }
            } else {
               // Left false only for the log when captive portal or pauseAndResume already decided
               // the pause.
               isServicePaused = false;
            }
         } else {
            pauseForCaptivePortal = false;
            isServicePaused = false;
         }

         LOG.warn(f.a.b.a.a.G("setPausingState: PAUSE: powerSaveMode=").append(this.powerSaveMode).append(" dozeMode=").append(this.dozeMode).append(" foregroundService=").append(this.foregroundService).append(" pauseForConnectionState=").append(pauseForConnectionState).append(" pauseForCaptivePortal=").append(pauseForCaptivePortal).append(" pauseAndResume=").append(this.pauseAndResume).append(" isServicePaused=").append(isServicePaused).append(" isVpnRevoked=").append(isVpnRevoked).toString());
         // The pause reasons are logged above even when force is set; only applyPause is skipped.
         if (!force) {
            this.applyPause(stateChange);
         }

         return true;
      } else {
         // A disabled service returns true without calling any apply method, whatever force is.
         LOG.warn("ENABLED false, pause");
         return true;
      }
   }

   public boolean isPowerSaveMode() {
      return this.powerSaveMode;
   }

   @Override
   public boolean isSuspended() {
      // Always false in this class.
      return false;
   }

   public boolean isMccMncUnavailable() {
      // Only the -1 state set after retries run out counts as unavailable; 0 or a retry timestamp
      // does not.
      if (this.mccMncFailureTime == -1L) {
         LOG.warn("Can't get MCC MNC, pausing");
         return true;
      } else {
         return false;
      }
   }

   public void handleSsidChange(String newSsid, boolean show, boolean onVpnDisconnected) {
      // Requires a non-null SSID; setPausingState passes an empty string rather than null.
      Checks.check(newSsid != null);
      this.wifiConnectedForSecure = false;
      // Joining a new network clears the secure flag and the dialog-shown flag, so both are
      // evaluated again for it.
      this.prefs.putBoolean(MelvinorPreference.SECURITY_DIALOG_SHOWN, false);
      this.prefs.putString(MelvinorPreference.SSID, newSsid);
      // onJoinWifi runs only for a real SSID change, not for a VPN disconnect on the same network.
      if (show) {
         LOG.debug("joining wifi {}", newSsid);
         this.wifiInfoProvider.onJoinWifi();
      }

   }

   /**
    * Returns true once MCC MNC is permanently unavailable; with no config or no restriction it
    * returns false and leaves any reported restriction as is. Otherwise it pauses when every SIM
    * is disallowed, while an empty SIM code is retried before failing.
    */
   public boolean isSimRestricted() {
      if (this.isMccMncUnavailable()) {
         return true;
      } else {
         boolean pause = false;
         SimRestrictionConfig config = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
         if (config != null && config.hasRestriction()) {
            List<String> sims = this.simInfo.getMccMncList();
            String simCountryIso = this.simInfo.getSimCountryIso();
            // Ends false, and the restriction is cleared, when there are no SIM codes or when
            // neither all SIMs were restricted nor the retries ran out; two SIMs with one
            // disallowed gives a count of 1 of 2, no pause, and a cleared restriction.
            boolean restrictionReported = true;
            if (sims != null && !sims.isEmpty()) {
               int restrictCount = 0;
               boolean mccMncFailed = false;

               for(Iterator<String> iterator = sims.iterator(); iterator.hasNext(); ) {
                  String sim = iterator.next();
                  // A non-empty code, or any code when delayed start on error is off, is checked
                  // against the config; an empty code with delayed start on goes to the retry
                  // handling below.
                  if (!sim.trim().isEmpty() || !config.isDelayStartOnError()) {
                     if (!config.isAllowed(sim, simCountryIso)) {
                        ++restrictCount;
                     }

                     continue;
                  }

                  // An empty MCC MNC is retried until the retry interval has passed
                  if (this.mccMncFailureTime == 0L || config.getMaxRetryIntervalMillis() + this.mccMncFailureTime >= System.currentTimeMillis()) {
                     LOG.warn("Couldn't get MCC MNC, retrying after delay");
                     if (this.mccMncFailureTime == 0L) {
                        this.mccMncFailureTime = System.currentTimeMillis();
                     }

                     // A no-op in this class; subclasses decide how the retry is triggered.
                     this.scheduleMccMncRetry();
                     pause = true;
                     continue;
                  }

                  this.mccMncFailureTime = -1L;
                  LOG.warn("Couldn't get MCC MNC");
                  this.restrictionReporter.reportRestriction(sim, simCountryIso);
                  mccMncFailed = true;
                  pause = true;
                  // Stops at the first expired failure, so later SIMs are not checked.
                  break;
               }

               // Only the first SIM's code is reported when all are disallowed.
               if (restrictCount == sims.size()) {
                  f.a.b.a.a.d0(f.a.b.a.a.G("Disallowed MCC MNC, pausing "), sims.get(0), LOG);
                  this.restrictionReporter.reportRestriction(sims.get(0), simCountryIso);
                  pause = true;
               } else {
                  restrictionReported = mccMncFailed;
               }
            } else {
               restrictionReported = false;
            }

            if (!restrictionReported) {
               this.restrictionReporter.clearRestriction();
            }
         }

         return pause;
      }
   }

   @Override
   public NetworkTrafficRedirectingState getNetworkTrafficRedirectingState() {
      return this.trafficRedirectState;
   }

   @Override
   public Func<Void, NetworkTrafficRedirectingState> getTrafficRedirectingStateProvider() {
      // Reads the field on each call, so holders always see the current state rather than a copy.
      return new Func<Void, NetworkTrafficRedirectingState>() {
         @Override
         public NetworkTrafficRedirectingState func(Void aVoid) {
            return BaseServiceManagerState.this.trafficRedirectState;
         }
      };
   }

   @Override
   public NetworkTrafficRedirectingState setNetworkTrafficRedirectingState(NetworkTrafficRedirectingState networkTrafficRedirectingState) {
      // STARTING is ignored while already STARTED, and setting the current state again is ignored,
      // so STOPPED to STARTING goes through while STARTED to STARTING does not; either way the
      // current state is returned.
      if ((networkTrafficRedirectingState != NetworkTrafficRedirectingState.STARTING || this.trafficRedirectState != NetworkTrafficRedirectingState.STARTED) && this.trafficRedirectState != networkTrafficRedirectingState) {
         // LAST_VPN_RUN_TIME is stamped only on reaching STARTED or STOPPED, not STARTING.
         if (networkTrafficRedirectingState == NetworkTrafficRedirectingState.STARTED || networkTrafficRedirectingState == NetworkTrafficRedirectingState.STOPPED) {
            this.prefs.putLong(MelvinorPreference.LAST_VPN_RUN_TIME, System.currentTimeMillis());
         }

         // Assigned before posting, so subscribers and the notifier reading the getter see the new
         // state.
         this.trafficRedirectState = networkTrafficRedirectingState;
         this.eventBus.post(this.trafficRedirectState);
         this.trafficNotifier.onStateChanged(this.trafficRedirectState);
         LOG.warn("NetworkTrafficRedirectingState: {}", this.trafficRedirectState);
         return this.trafficRedirectState;
      } else {
         return this.trafficRedirectState;
      }
   }

   @Override
   public void reset() {
   }

   @Override
   public void checkUnsecuredWifi(ConnectionType connectionType) {
      // Null SSID becomes empty so isNewSession always gets a non-null value.
      String ssid = this.wifiInfoProvider.getSsid();
      if (ssid == null) {
         ssid = "";
      }

      // Runs only for a new, non-captive wifi session when the SECUREWIFI feature is absent; the
      // session type is set only when the settings for the current network report SSL in use.
      if (connectionType == ConnectionType.WIFI && !Features.has(this.prefs, UIFeature.SECUREWIFI) && !this.networkState.captive && this.wifiInfoProvider.isNewSession(ssid)) {
         NetworkProvider provider = this.networkProvider;
         boolean sslEnabled = f.c.a.b.d.m.r.a.c0(provider, this.prefs, this.securityChecker, provider.getCurrentNetwork().getIdentifier()).isUseSSL();
         if (sslEnabled) {
            LOG.warn("New UnSecured Session SSID={}", ssid);
            this.wifiInfoProvider.setSessionType(ssid, 1);
         }
      }

   }

   @Override
   public void onConnectionChange(Object networkInfo) {
      LOG.debug("onConnectionChange: {}", networkInfo);
      NetworkState state = this.networkState;
      // Reads the SSID through networkState's own provider, matching the provider used in
      // refreshWifis.
      String ssid = state.wifiInfoProvider.getSsid();
      if (ssid == null) {
         ssid = "";
      }

      boolean refreshWifis = state.wifiInfoProvider.isNewSession(ssid);
      Logger stateLog = NetworkState.LOG;
      // The stack text is built only when debug logging is on.
      stateLog.debug("onConnectionChange refreshWifis: {} ssid: {} {}", refreshWifis, ssid, stateLog.isDebugEnabled() ? f.c.a.b.d.m.r.a.x0(new Exception()) : null);
      // The wifi list is refreshed, and the connection type sent to stateNotifier, before the
      // pause decision, so setPausingState works on the refreshed state.
      state.refreshWifis(refreshWifis);
      this.stateNotifier.onConnectionTypeChanged(this.networkState.activeType);
      this.setPausingState(false, networkInfo, Constants.VpnEvent.CONNECTION_CHANGE);
   }

   @Override
   public void onConnectionUpdate(Object networkInfo) {
   }

   public void onSessionStart() {
   }

   /**
    * Hook called only when wifi is connected with a COMPLETED supplicant and the service is
    * enabled; empty here.
    */
   public void onWifiStateCompleted(Constants.VpnEvent stateChange) {
   }

   /**
    * Hook called on every evaluation that reaches the network checks, after the SSID and BSSID are
    * stored; empty here.
    */
   public void onNetworkChangeApplied(NetworkStatus networkInfo, boolean ssidChanged) {
   }

   /**
    * Called just before applyResume, and not when only evaluating; empty here.
    */
   public void onResumed() {
   }

   /**
    * Called when the decision pauses on a blocked network; empty here.
    */
   public void onNetworkBlocked() {
   }

   public void markWifiConnectedForSecure(Constants.VpnEvent stateChange) {
      // An override that does not call this keeps the flag false.
      this.wifiConnectedForSecure = true;
   }

   /**
    * Called on every evaluation inside the MCC MNC retry window; empty here.
    */
   public void scheduleMccMncRetry() {
   }

   @Override
   public void setDozeMode(boolean dozeMode) {
      // Leaving doze updates the VPN settings before re-evaluating, so the resume decision runs
      // against them.
      this.dozeMode = dozeMode;
      if (!dozeMode) {
         this.vpnSettings.update(false, (String)null, true);
      }

      this.updatePausingState(Constants.VpnEvent.DOZE_MODE_CHANGE);
   }

   @Override
   public void setCaptivePortal(boolean captivePortal) {
      // The event name tells the subclass whether the portal appeared or was passed.
      this.captivePortal = captivePortal;
      this.updatePausingState(captivePortal ? Constants.VpnEvent.CAPTIVE_PORTAL_CAPTIVE : Constants.VpnEvent.CAPTIVE_PORTAL_LOGGED_IN);
      // Written after the evaluation because setPausingState resets mitmConfig.captivePortal on a
      // network-type change; writing it last keeps the reported value.
      this.mitmConfig.captivePortal = captivePortal;
   }

   @Override
   public boolean isCaptivePortal() {
      return this.captivePortal;
   }

   @Override
   public void setPowerSaveMode(boolean powerMode) {
      this.powerSaveMode = powerMode;
      this.updatePausingState(Constants.VpnEvent.POWER_SAVE_MODE_CHANGE);
   }

   @Override
   public void setPauseAndResume(boolean pauseAndResume) {
      this.pauseAndResume = pauseAndResume;
      // Unlike setPauseState, this always resets servicePaused to false.
      this.servicePaused = false;
      this.updatePausingState(Constants.VpnEvent.SERVICE_CHANGE);
   }

   @Override
   public void onSharedPreferenceChange(PreferenceChangeEvent sPrefEvent) {
      // When ENABLED is turned off while connected, the current network is saved as
      // lastWifiSession; the disabled branch of setPausingState compares against it when deciding
      // whether to call show(11).
      if (sPrefEvent.key.equals(MelvinorPreference.ENABLED.getKey()) && !this.prefs.getBoolean(MelvinorPreference.ENABLED) && this.networkState.isConnected()) {
         NetworkSession nextWifiSession = null;
         ConnectionType connectionType = this.networkState.activeType;
         String ssid = null;
         if (this.networkState.activeType == ConnectionType.WIFI) {
            ssid = this.wifiInfoProvider.getSsid();
         } else {
            ssid = this.networkState.activeType.name();
         }

         nextWifiSession = new NetworkSession(connectionType, (String)null, WifiSecuritySubType.NOT_APPLICABLE);
         if (ssid == null) {
            nextWifiSession.name = connectionType.name();
         } else {
            nextWifiSession.name = ssid;
         }

         this.lastWifiSession = nextWifiSession;
      }

      // ENABLED is itself in preferenceKeys, so turning it off also re-runs the decision right
      // after lastWifiSession is set.
      if (this.preferenceKeys.contains(sPrefEvent.key)) {
         f.a.b.a.a.d0(f.a.b.a.a.G("onSharedPreferenceChange: preference="), sPrefEvent.key, LOG);
         this.updatePausingState(Constants.VpnEvent.SETTINGS_CHANGE);
      }

   }

   @Override
   public void setPauseState(boolean pauseAndResume, boolean servicePaused) {
      this.pauseAndResume = pauseAndResume;
      this.servicePaused = servicePaused;
      this.updatePausingState(Constants.VpnEvent.SERVICE_CHANGE);
   }

   public boolean shouldPauseForSsid(boolean connectionState, String ssid) {
      // Default returns the network decision unchanged; overrides can pause or resume per SSID.
      return connectionState;
   }

   public void onNetworkConnected(NetworkStatus networkInfo) {
   }

   public boolean isLicenseCheckPending() {
      // Default false, so a license change never forces a pause unless a subclass overrides this.
      return false;
   }

   /**
    * Receives null from most callers and must then build the snapshot itself; the result must be a
    * DeviceNetworkStatus because setPausingState and the tracker cast it.
    */
   public abstract NetworkStatus resolveNetworkInfo(Object var1);

   /**
    * Called with the new BSSID, at least 8 characters long, and the current SSID, only when the
    * BSSID differs from the stored one ignoring case.
    */
   public abstract void updateBssid(String var1, String var2);

   /**
    * Called from the base constructor, before the connection callback is added.
    */
   public abstract void initializeControllers();

   public abstract void applyServiceState(int var1);

   /**
    * Receives the event that led to the pause; not called when the decision was only evaluated.
    */
   public abstract void applyPause(Constants.VpnEvent var1);

   /**
    * Receives the stored PAUSE_APP value; not called when the decision was only evaluated.
    */
   public abstract void applyPausingApp(String var1);

   public abstract void applyResume();

   /**
    * Called on every evaluation that reaches the network checks, before the pause decision is
    * made.
    */
   public abstract void refreshServiceState();

   @Override
   public void setApState(boolean isEnabled) {
      // Re-evaluates only when the state changes; the first call always does, since the field
      // starts null.
      if (this.apStateEnabled == null || this.apStateEnabled != isEnabled) {
         this.apStateEnabled = isEnabled;
         this.setPausingState(false, (Object)null, Constants.VpnEvent.CONNECTION_CHANGE);
      }

   }

   @Override
   public boolean isHotspotOn(NetworkStatus networkInfo) {
      // A null argument makes it resolve a fresh snapshot; the result is true if either the last
      // setApState value or the snapshot's AP flag is set.
      boolean isWifiAp = ((DeviceNetworkStatus)(networkInfo != null ? networkInfo : this.resolveNetworkInfo((Object)null))).isWifiAp();
      if (isWifiAp) {
         LOG.warn("Hotspot on, AP state: {} wifiManager.isWifiAP state: {}", this.apStateEnabled, isWifiAp);
      }

      return this.apStateEnabled != null && this.apStateEnabled || isWifiAp;
   }

   /**
    * Holds the latest snapshot from setPausingState and keeps the last network type in
    * LAST_NETWORK_TYPE.
    */
   public static class NetworkTypeTracker {
      public NetworkStatus currentNetworkInfo;
      public final Preferences preferences;

      public NetworkTypeTracker(Preferences preferences) {
         this.preferences = preferences;
      }

      public final Integer getLastNetworkType() {
         return this.preferences.getInteger(MelvinorPreference.LAST_NETWORK_TYPE);
      }

      /**
       * Compares and then saves the current type, so a second call on the same snapshot returns
       * false; after a disconnect stored -1, a connected type 1 returns true and stores 1.
       */
      public boolean checkNetworkTypeChanged() {
         boolean changed = false;
         if (this.isWifiInfoAvailable() && ((DeviceNetworkStatus)this.currentNetworkInfo).isConnected()) {
            int networkType = ((DeviceNetworkStatus)this.currentNetworkInfo).getType();
            if (this.getLastNetworkType().intValue() != networkType) {
               changed = true;
            }

            if (changed) {
               BaseServiceManagerState.LOG.warn("Connection changed: lastNetworkType={} currentNetworkType={}", this.getLastNetworkType(), networkType);
            }

            this.saveNetworkType(networkType);
         }

         return changed;
      }

      public final void saveNetworkType(int networkType) {
         this.preferences.putInt(MelvinorPreference.LAST_NETWORK_TYPE, networkType);
      }

      public final boolean isWifiInfoAvailable() {
         // Usable only when a snapshot is present, not stale and carries an intent; otherwise the
         // type is neither read nor saved.
         return this.currentNetworkInfo != null && !((DeviceNetworkStatus)this.currentNetworkInfo).isStale() && ((DeviceNetworkStatus)this.currentNetworkInfo).intent != null;
      }
   }
}

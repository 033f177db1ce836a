/*
 * Tracks one feature's status by caching network, VPN, hotspot, captive-portal and auth-server
 * flags that arrive through FeatureListener callbacks. Each on...Changed handler updates its field
 * only when the value differs, then fans the same event out to the registered listeners.
 * getFeatureSubStatus walks a fixed priority chain over those flags and live preference and
 * feature-manager queries, and getFeatureStatus folds the result into a coarse StatusState. The
 * text methods turn both into localized strings through UiHelper. Non-null overrides bypass the
 * derivation entirely, and the listener list is guarded by this object's lock, with each
 * notification iterating a copy.
 */
package com.velledex.common;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureSubStatus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import app.accounts.VpnManager;
import app.cache2.ConnectionMonitor;
import app.cache3.FeatureListener;
import app.core.ConnectionInfo;
import app.core.FeatureType;
import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.notification.StatusInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public abstract class AbstractFeatureStatus implements BaseStatusApi, FeatureListener {

  public static final Logger LOG =
      MoboLogger.INSTANCE.getLogger(AbstractFeatureStatus.class.getSimpleName());

  public final FeatureType uiFeature;
  public final FeatureManager featureManager;
  public final VpnManager statusSource;
  public final PreferenceApi featureFlags;
  public final ConnectionMonitor account;
  /**
   * Set only by onUserDisabledChanged; the status chain calls isUserDisabled, which asks
   * featureManager instead of reading this field.
   */
  public boolean userDisabled;
  /**
   * Set by onRegisteredChanged, while isRegistered reads statusSource.isEnabled() live.
   */
  public boolean registered;
  public boolean suspended;
  public ConnectionType connectionType;
  public boolean hotSpotEnabled;
  public boolean otherVpnEnabled;
  public boolean captive;
  /**
   * Zero means no auth failure in getFeatureSubStatus; toString reports authFailed only for -1.
   */
  public int authServerStatus;
  public boolean onNet;
  public boolean vpnProfileRevoked;
  public VpnStatusApi.VpnPermissionChecker vpnPermissionChecker;
  /**
   * Guarded by this object's lock for add/remove and for the copy made in getListeners().
   */
  public final List listeners = new ArrayList();
  /**
   * Null is read by isOffNet as off-net.
   */
  public Boolean offNet = null;
  public final UiHelper textFormatter;
  /**
   * Decided once in the constructor from the configured display order; it also gates
   * onStatusRefresh forwarding.
   */
  public final boolean statusListenerEnabled;
  /**
   * Starts as STOPPED and is never set to null, because the change handler rejects null.
   */
  public NetworkTrafficRedirectingState redirectingState = NetworkTrafficRedirectingState.STOPPED;

  /**
   * When non-null, getFeatureStatus returns this value without consulting any flag or preference;
   * setting null restores derivation.
   */
  public StatusInfo.StatusState featureStatusOverride = null;
  /**
   * When non-null, getFeatureSubStatus returns this before its priority chain, which also changes
   * what getFeatureStatus derives.
   */
  public FeatureSubStatus featureSubStatusOverride = null;

  public AbstractFeatureStatus(FeatureType featureType, FeatureManager featureManager, VpnManager statusSource, PreferenceApi featureFlags, ConnectionMonitor account, UiHelper textFormatter) {
    this.uiFeature = featureType;
    this.featureManager = featureManager;
    this.statusSource = statusSource;
    this.featureFlags = featureFlags;
    this.account = account;
    // Seeds the connection type from the account so isNetworkConnected has a value before the
    // first onConnectionTypeChanged callback.
    this.connectionType = account.getCurrentConnection().getConnectionType();
    this.textFormatter = textFormatter;
    List<FeatureType> uiOrdering = MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderAsUIFeatureList();
    // A feature missing from the display order never subscribes to statusSource or featureManager,
    // so its cached flags keep their defaults.
    this.statusListenerEnabled = uiOrdering.contains(featureType);
    if (this.statusListenerEnabled) {
      statusSource.registerStatusChangeListener(this);
      featureManager.addListener(this);
    }
  }

  public String getFeatureStatusText() {
    // Example: with sub-status SUSPENDED, the text is the localized entry keyed by SUSPENDED's
    // localized text id, passed through formatText.
    return this.getSubStatusText(this.getFeatureSubStatus());
  }

  public String getSubStatusText(FeatureSubStatus status) {
    // The lookup key is the enum constant name of the sub-status's localized text id.
    String rawText = LocalizedTextConfig.get(status.getLocalizedTextId().name());
    return this.textFormatter.formatText(rawText);
  }

  public void onStopped() {
  }

  @Override
  public int getAuthServerStatus() {
    return this.authServerStatus;
  }

  @Override
  public ConnectionType getConnectionType() {
    return this.connectionType;
  }

  @Override
  public String getCurrentStatus(ConnectionType connectionType, boolean includeDevInfo) {
    return this.getCurrentStatus(connectionType, includeDevInfo, true);
  }

  @Override
  public String getCurrentStatus(ConnectionType connectionType, boolean includeDevInfo, boolean htmlFormat) {
    StatusInfo.StatusState status = this.getFeatureStatus();
    LOG.debug("STATUS: feature={} status={} connectionType={} includeDevInfo={}", this.uiFeature, status, connectionType, includeDevInfo);
    FeatureSubStatus feaSubStatus = this.getFeatureSubStatus();
    // CAPTIVE_PORTAL normally maps to ACTIVE_BAD, so this exclusion matters when
    // featureStatusOverride forces ACTIVE_GOOD while the derived sub-status is still captive.
    if (status == StatusInfo.StatusState.ACTIVE_GOOD && !FeatureSubStatus.CAPTIVE_PORTAL.equals(feaSubStatus)) {
      String rawText = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusGlobal.name());

      // With htmlFormat false, the raw localized string is returned without passing through the
      // formatter.
      return htmlFormat ? this.textFormatter.formatText(rawText) : rawText;
    } else {
      // Other states show the sub-status text, and the formatter gets this object and the
      // preferences so it can add dev info when includeDevInfo is set.
      return this.textFormatter.formatStatusText(this.getSubStatusText(feaSubStatus), includeDevInfo, this, this.featureFlags);
    }
  }

  @Override
  public StatusInfo.StatusState getFeatureStatus() {
    // Precedence: the explicit override first, then the upgrade-required preference, which forces
    // DISABLED, then the sub-status mapping.
    if(this.featureStatusOverride != null) {
      return this.featureStatusOverride;
    } else if(this.featureFlags.getBoolean(PrefKey.UPGRADE_REQUIRED)) {
      return StatusInfo.StatusState.DISABLED;
    } else {
      this.onNetworkTrafficRedirectingStateChange(this.redirectingState);
      FeatureSubStatus feaSubStatus = this.getFeatureSubStatus();
      // Sub-statuses not listed, for example HOTSPOT_ENABLED, OTHER_VPN_ACTIVE, CAPTIVE_PORTAL,
      // NOT_ACTIVATED or INITIALIZING, fall to the default and become ACTIVE_BAD.
      switch(feaSubStatus) {
        case DISABLED:
          return StatusInfo.StatusState.DISABLED;
        case DISABLED_BY_ADMIN:
        case SUSPENDED:
          return StatusInfo.StatusState.WARNING;
        case NO_NETWORK_CONNECTION:
        case INACTIVE_FOR_CONNECTION:
          return StatusInfo.StatusState.INACTIVE;
        case NONE:
        case ON_NET:
          return StatusInfo.StatusState.ACTIVE_GOOD;
        default:
          return StatusInfo.StatusState.ACTIVE_BAD;
      }
    }
  }

  @Override
  public FeatureSubStatus getFeatureSubStatus() {
    // The first matching check wins, so the order sets priority. For example, a user-disabled
    // feature on a captive network reports DISABLED, not CAPTIVE_PORTAL.
    if(this.featureSubStatusOverride != null) {
      return this.featureSubStatusOverride;
    } else if(this.isUserDisabled()) {
      return FeatureSubStatus.DISABLED;
    } else if(!this.isRegistered()) {
      return FeatureSubStatus.NOT_ACTIVATED;
    } else if(this.isOtherVpnEnabled()) {
      return FeatureSubStatus.OTHER_VPN_ACTIVE;
    } else if(this.isVPNProfileRevoked(false)) {
      return FeatureSubStatus.VPN_PROFILE_REVOKED;
    } else if(this.isSuspended()) {
      return FeatureSubStatus.SUSPENDED;
    } else if(this.isHotSpotEnabled()) {
      return FeatureSubStatus.HOTSPOT_ENABLED;
    } else if(this.getAuthServerStatus() != 0) {
      return FeatureSubStatus.OUTSIDEPROTOCOL_AUTH_FAILED;
    } else if(this.isCaptive()) {
      return FeatureSubStatus.CAPTIVE_PORTAL;
    } else if(!this.isNetworkConnected()) {
      return FeatureSubStatus.NO_NETWORK_CONNECTION;
    } else if(this.isInactiveForConnection()) {
      return FeatureSubStatus.INACTIVE_FOR_CONNECTION;
    } else if(this.isInitializing()) {
      return FeatureSubStatus.INITIALIZING;
    } else {
      return FeatureSubStatus.NONE;
    }
  }

  @Override
  public String[] getInterfaceAddressesCellular() {
    Set<String> addresses = this.featureFlags.getStringSet(PrefKey.INTERFACE_ADDRESSES_CELLULAR);
    // Returns null when the preference has no set, rather than an empty array.
    return addresses != null?(String[])addresses.toArray(new String[0]):null;
  }

  @Override
  public String[] getInterfaceAddressesWifi() {
    Set<String> addresses = this.featureFlags.getStringSet(PrefKey.INTERFACE_ADDRESSES_WIFI);
    return addresses != null?(String[])addresses.toArray(new String[0]):null;
  }

  @Override
  public NetworkTrafficRedirectingState getNetworkTrafficRedirectingState() {
    return this.redirectingState;
  }

  @Override
  public String getToolTipText() {
    StatusInfo.StatusState status = this.getFeatureStatus();

    String tooltip;
    String altConnString;
    // ACTIVE_BAD and INACTIVE share the not-running text unless the network is captive.
    switch(status) {
      case DISABLED:
        tooltip = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tooltipDisabled.name());
        break;
      case WARNING:
        tooltip = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tooltipWarning.name());
        break;
      case ACTIVE_GOOD:
        tooltip = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tooltipEnabled.name());
        break;
      case ACTIVE_BAD:
      case INACTIVE:
        // The captive-portal text takes precedence over the generic not-running tooltip.
        if(this.isCaptive()) {
          tooltip = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.statusCaptivePortal.name());
          break;
        }

        // For ENCRYPT and BOND, the placeholder becomes the localized singular Wi-Fi word. For
        // every other feature it is replaced by itself, so the placeholder stays in the tooltip.
        altConnString = !this.uiFeature.equals(FeatureType.ENCRYPT) && !this.uiFeature.equals(FeatureType.BOND)?"%%ALT_CONNTYPE%%":LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSingular.name());
        tooltip = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.tooltipEnabledNotRunning.name()).replace("%%ALT_CONNTYPE%%", altConnString);
        break;
      default:
        // Reached for any StatusState constant not listed above.
        throw new IllegalStateException("status is not valid: " + status);
    }

    // Feature name and verb come from the UI config for this feature, and formatText is applied
    // after both substitutions.
    tooltip = tooltip.replaceAll("%%FEATURE%%", FeatureUIConfig.getFeatureDisplayName(this.uiFeature));
    tooltip = tooltip.replaceAll("%%FEATUREVERB%%", FeatureUIConfig.getFeatureVerb(this.uiFeature));
    return this.textFormatter.formatText(tooltip);
  }

  @Override
  public FeatureType getUiFeature() {
    return this.uiFeature;
  }

  @Override
  public void onRegisteredChanged(boolean enabled) {
    // Like every on...Changed handler here, this acts only when the value differs, which keeps
    // repeated events from being re-broadcast to listeners.
    if(this.registered != enabled) {
      this.registered = enabled;
      this.notifyRegisteredChanged(enabled);
      LOG.warn("{} Status: registered now {}", this.uiFeature, Boolean.valueOf(this.registered));
    }
  }

  @Override
  public void onCaptiveChanged(boolean isCaptive) {
    // The field is written before listeners are notified, so a listener that queries isCaptive
    // already sees the new value.
    if(this.captive != isCaptive) {
      this.captive = isCaptive;
      LOG.warn("{} Status: Captive Network Changed - {}", this.uiFeature, Boolean.valueOf(isCaptive));
      this.notifyCaptiveChanged(isCaptive);
    }
  }

  @Override
  public boolean isCaptive() {
    return this.captive;
  }

  @Override
  public boolean isHotSpotEnabled() {
    return this.hotSpotEnabled;
  }

  @Override
  public boolean isInitializing() {
    boolean registered = this.isRegistered();
    boolean otherVpnActive = this.isOtherVpnEnabled();
    // Example: registered, no other VPN and STARTING gives true; unregistered also gives true; any
    // active other VPN gives false regardless of the rest.
    boolean initializing = !otherVpnActive && (!registered || NetworkTrafficRedirectingState.STARTING == this.redirectingState);
    LOG.trace("{} Status: isInitializing={} isRegistered={} networkTrafficRedirectingState={} offNet={}, isOtherVpnEnabled={}", new Object[]{this.uiFeature, Boolean.valueOf(initializing), Boolean.valueOf(registered), this.redirectingState, this.offNet, Boolean.valueOf(otherVpnActive)});
    return initializing;
  }

  @Override
  public boolean isNetworkConnected() {
    return ConnectionInfo.isConnected(this.connectionType);
  }

  @Override
  public boolean isOffNet() {
    Boolean offNet = this.getOffNet();
    // An unknown (null) offNet is treated as off-net.
    boolean isOffNet = offNet == null || offNet.booleanValue();
    LOG.trace("{} Status: offNet={}", this.uiFeature, Boolean.valueOf(isOffNet));
    return isOffNet;
  }

  @Override
  public boolean isOnNet() {
    LOG.trace("{} Status: onNet={}", this.uiFeature, Boolean.valueOf(this.onNet));
    return this.onNet;
  }

  @Override
  public boolean isOtherVpnEnabled() {
    return this.otherVpnEnabled;
  }

  @Override
  public boolean isRegistered() {
    // Read live from the VPN manager, not from the cached registered field.
    return this.statusSource.isEnabled();
  }

  @Override
  public boolean isSuspended() {
    return this.suspended;
  }

  @Override
  public boolean isUpgradeRequired() {
    return this.featureFlags.getBoolean(PrefKey.UPGRADE_REQUIRED);
  }

  @Override
  public boolean isUserDisabled() {
    boolean anyEnabled = this.featureManager.isAnyFeatureEnabled();
    boolean feaEnabled = this.featureManager.isFeatureOn(this.uiFeature);
    // Disabled if either the global switch is off (no feature enabled) or this particular feature
    // is off.
    boolean userDisabled = !anyEnabled || !feaEnabled;
    LOG.trace("{} Status: isUserDisabled={}, isEnabled={}, isFeatureEnabled={}", new Object[]{this.uiFeature, Boolean.valueOf(userDisabled), Boolean.valueOf(anyEnabled), Boolean.valueOf(feaEnabled)});
    return userDisabled;
  }

  @Override
  public boolean isVPNProfileRevoked() {
    // Passes anyEnabled as ignoreOtherVpn, so while any feature is enabled an active other VPN
    // does not hide a revoked profile.
    return this.isVPNProfileRevoked(this.featureManager.isAnyFeatureEnabled());
  }

  public Boolean getOffNet() {
    return this.offNet;
  }

  public boolean isInactiveForConnection() {
    // True when the user has the feature on but it is not allowed for the account's current
    // connection type, which is read live rather than from the cached connectionType.
    return this.featureManager.isFeatureOn(this.uiFeature) && !this.featureManager.isFeatureAllowedNow(this.uiFeature, this.account.getCurrentConnection().getConnectionType(), true);
  }

  public boolean isRedirecting() {
    // Only STARTED counts; STARTING and STOPPED return false.
    boolean warming = NetworkTrafficRedirectingState.STARTED == this.redirectingState;
    LOG.trace("{} Status: isRedirecting={}", this.uiFeature, Boolean.valueOf(warming));
    return warming;
  }

  @Override
  public boolean onUserDisabledChanged(boolean disabled) {
    if(this.userDisabled != disabled) {
      this.userDisabled = disabled;
      LOG.warn("{} Status: user disabled now {}", this.uiFeature, Boolean.valueOf(disabled));
      this.notifyUserDisabledChanged(disabled);
      return true;
    } else {
      return false;
    }
  }

  public void notifyAuthServerStatusChanged(int statusCode) {
    // Iterates a copy from getListeners, so listeners may register or unregister during the
    // callback without disturbing the loop, and the lock is not held while they run.
    List listeners = this.getListeners();
    LOG.warn("{} Status: Auth Server status change listener - [{}]", this.uiFeature, listeners);
    Iterator iterator = listeners.iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onAuthServerStatusChanged(statusCode);
    }

  }

  public void notifyCaptiveChanged(boolean isCaptive) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onCaptiveChanged(isCaptive);
    }

  }

  public void notifyConnectionTypeChanged(ConnectionType connectionType) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onConnectionTypeChanged(connectionType);
    }

  }

  @Override
  public void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state) {
    // The null check runs only on a change, so passing null while the state is non-null throws
    // instead of storing null.
    if(this.redirectingState != state) {
      Preconditions2.checkArgument(state != null, "NetworkTrafficRedirectingState should be non-null");
      this.redirectingState = state;
      LOG.warn("{} Status: networkTrafficRedirectingState now {}", this.uiFeature, state);
      // The onStopped hook runs before listeners hear about the STOPPED state.
      if(state == NetworkTrafficRedirectingState.STOPPED) {
        this.onStopped();
      }

      this.notifyRedirectingStateChanged(state);
    }

  }

  public void notifyHotspotChanged(boolean isEnabled) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onHotspotChanged(isEnabled);
    }

  }

  public void notifyRedirectingStateChanged(NetworkTrafficRedirectingState state) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onNetworkTrafficRedirectingStateChange(state);
    }

  }

  @Override
  public void onStatusRefresh() {
    // Instances not in the display order ignore refreshes instead of forwarding them.
    if(!this.statusListenerEnabled) {
      return;
    }

    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onStatusRefresh();
    }

  }

  @Override
  public synchronized void registerStatusChangeListener(FeatureListener listener) {
    // SDK builds only keep listeners inside the VPN process (iOS excepted)
    if(Platform.isOS(Platform.OperatingSystem.IOS_ANY) || !Platform.isSdk() || Platform.isVpnProcess()) {
      this.listeners.add(listener);
    } else {
      LOG.warn("Not registering status change listener in non-VPN process {}", Preconditions2.getCallStack(4));
    }
  }

  @Override
  public void setFeatureStatusOverride(StatusInfo.StatusState status) {
    // Passing null clears the override.
    this.featureStatusOverride = status;
  }

  @Override
  public void setFeatureSubStatusOverride(FeatureSubStatus status) {
    this.featureSubStatusOverride = status;
  }

  @Override
  public void setVpnPermissionChecker(VpnStatusApi.VpnPermissionChecker vpnPermissionChecker) {
    this.vpnPermissionChecker = vpnPermissionChecker;
  }

  public void notifyOnNetChanged(boolean onNet) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onOnNetChanged(onNet);
    }

  }

  @Override
  public void onAuthServerStatusChanged(int statusCode) {
    if(this.authServerStatus != statusCode) {
      this.authServerStatus = statusCode;
      LOG.warn("{} Status: Auth Server status change statusCode={}", this.uiFeature, Integer.valueOf(statusCode));
      this.notifyAuthServerStatusChanged(statusCode);
    }
  }

  @Override
  public String toString() {
    // Calls isRegistered, isInitializing and isUserDisabled, so building the string queries the
    // VPN manager and feature manager and emits trace logs.
    return this.getClass().getSimpleName() + "{feature=" + this.uiFeature + ", authFailed=" + (this.authServerStatus == -1) + ", registered=" + this.isRegistered() + ", offNet=" + this.getOffNet() + ", onNet=" + this.onNet + ", suspended=" + this.suspended + ", redirecting=" + this.redirectingState + ", initializing=" + this.isInitializing() + ", userDisabled=" + this.isUserDisabled() + ", isVpnProfileRevoked=" + this.vpnProfileRevoked + ", connectionType=" + this.connectionType + ", captive=" + this.isCaptive() + ", hotspotEnabled=" + this.hotSpotEnabled + '}';
  }

  @Override
  public String toStringMin() {
    // When the DoT-prevention preference is set, only that marker is returned and the other flags
    // are skipped.
    if(this.featureFlags.getBoolean(PrefKey.DNS_PREVENT_DOT)) {
      return "preventDoT=y";
    } else {
      // Lists only the abnormal flags, each ending in a comma. When neither off-net nor on-net
      // holds, the middle term yields "offNet=n,onNet=n,". Redirecting is listed unless STARTED;
      // for example, unregistered and STOPPED gives "reg=n,init,redirecting=STOPPED,".
      String flags = ""
              + (this.isRegistered()?"":"reg=n,")
              + (!this.isOffNet() && !this.isOnNet()?(this.isOffNet()?"":"offNet=n,") + (this.onNet?"":"onNet=n,"):"")
              + (this.suspended?"suspended,":"")
              + (this.isInitializing()?"init,":"")
              + (this.isUserDisabled()?"disabled,":"")
              + (this.isVPNProfileRevoked()?"vpnRevoked,":"")
              + (NetworkTrafficRedirectingState.STARTED == this.redirectingState?"":"redirecting=" + this.redirectingState + ",");
      // When disconnected, the first letter of the connection type's enum name is appended without
      // a trailing comma.
      return flags + (!this.isNetworkConnected()?"conn=" + this.connectionType.name().charAt(0):"");
    }
  }

  @Override
  public boolean isVPNProfileRevoked(boolean ignoreOtherVpn) {
    // On SDK builds other than J2Objc, each call first notifies the permission checker with false.
    if(!Platform.isJ2Objc() && Platform.isSdk() && this.vpnPermissionChecker != null) {
      this.vpnPermissionChecker.onPermissionChanged(false);
    }

    boolean hasVpn = this.featureFlags.getBoolean(PrefKey.HASVPN);
    // Any positive revocation timestamp marks the profile as revoked.
    boolean vpnRevoked = this.featureFlags.getLong(PrefKey.VPN_REVOKED_TIMESTAMP) > 0L;
    // Example: hasVpn true with timestamp 0 gives false; hasVpn false with another VPN active
    // gives true only when ignoreOtherVpn is set.
    boolean isRevoked = (!hasVpn || vpnRevoked) && (ignoreOtherVpn || !this.otherVpnEnabled);
    LOG.trace("{} Status: isVPNProfileRevoked={} hasVpn={} isRevoked={} ignoreOtherVpn={} otherVpnEnabled={}", new Object[]{this.uiFeature, Boolean.valueOf(isRevoked), Boolean.valueOf(hasVpn), Boolean.valueOf(vpnRevoked), Boolean.valueOf(ignoreOtherVpn), Boolean.valueOf(this.otherVpnEnabled)});
    return isRevoked;
  }

  @Override
  public void onHotspotChanged(boolean enabled) {
    if(this.hotSpotEnabled != enabled) {
      this.hotSpotEnabled = enabled;
      LOG.warn("{} Status: Hotspot active - {}", this.uiFeature, Boolean.valueOf(enabled));
      this.notifyHotspotChanged(enabled);
    }
  }

  @Override
  public void onConnectionTypeChanged(ConnectionType connectionType) {
    if(this.connectionType != connectionType) {
      this.connectionType = connectionType;
      LOG.warn("{} Status: connectionType now {}", new Object[]{this.uiFeature, connectionType});
      this.notifyConnectionTypeChanged(connectionType);
    }
  }

  @Override
  public void onOnNetChanged(boolean onNet) {
    if(this.onNet != onNet) {
      this.onNet = onNet;
      LOG.warn("{} Status: on-net now {}", this.uiFeature, Boolean.valueOf(onNet));
      this.notifyOnNetChanged(onNet);
    }
  }

  @Override
  public void onOtherVpnChanged(OtherVpnActiveEvent event) {
    // Only the event's active flag is compared and stored, but listeners receive the whole event.
    if(this.otherVpnEnabled != event.getActive()) {
      this.otherVpnEnabled = event.getActive();
      LOG.warn("{} Status: Other Vpn enabled - {}", this.uiFeature, Boolean.valueOf(this.otherVpnEnabled));
      this.notifyOtherVpnChanged(event);
    }
  }

  @Override
  public boolean onVpnProfileRevokedChanged(boolean enabled) {
    // Returns true only when the cached flag changed and listeners were notified.
    if(this.vpnProfileRevoked != enabled) {
      vpnProfileRevoked = enabled;
      LOG.warn("{} Status: VPN profile revoked now {}", uiFeature, enabled);
      notifyVpnProfileRevokedChanged(enabled);
      return true;
    }
    return false;
  }

  public void notifyOtherVpnChanged(OtherVpnActiveEvent event) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onOtherVpnChanged(event);
    }

  }

  public void notifyVpnProfileRevokedChanged(boolean revoked) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onVpnProfileRevokedChanged(revoked);
    }

  }

  @Override
  public synchronized void unregisterStatusChangeListener(FeatureListener listener) {
    // ArrayList.add accepts duplicates, so a listener added twice is called twice per event, and
    // each remove drops only one occurrence.
    this.listeners.remove(listener);
  }

  public void notifyRegisteredChanged(boolean enabled) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onRegisteredChanged(enabled);
    }

  }

  public void notifyUserDisabledChanged(boolean isOn) {
    Iterator iterator = this.getListeners().iterator();

    while(iterator.hasNext()) {
      FeatureListener listener = (FeatureListener)iterator.next();
      listener.onUserDisabledChanged(isOn);
    }

  }

  public List getListeners() {
    synchronized(this) {
      // The copy is made under the same lock as add and remove, so each notification sees a
      // consistent snapshot.
      return new LinkedList(this.listeners);
    }
  }

}

package app.cache2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.manager.EventBus;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import app.cache3.CacheSettings;
import app.cache3.TimeoutConfig;
import app.core.ConnectionChangedEvent;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.core.TextUtils2;
import app.stats3.MmcContext;
import app.events.EventSubscriber;

/**
 * Keeps track of the current connection and notifies callbacks as necessary about any connection change.
 */
public abstract class NetworkStateTracker implements ConnectionMonitor {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(NetworkStateTracker.class.getSimpleName());

  public volatile ConnectionInfo currentConnection = new ConnectionInfo();
  public volatile ConnectionInfo previousConnection = new ConnectionInfo();

  /**
   * whether or not the interface has a captive portal on it
   */
  public volatile boolean captive = false;
  // set to true once we have been captive in the current session
  public boolean wasCaptive;

  /**
   * Time of the last connection change; also refreshed when no update happened for 5 seconds.
   */
  public volatile long lastConnectionChangeTimestamp;

  public final Object lock = new Object();
  public final Set callbacks = new HashSet();
  public final Map callbackWifiOnly = new HashMap();
  public boolean isOtherVpnActive = false;

  public DcpCacheState config;
  public PreferenceApi prefs;
  public ConnectionManager optimizationLevel;
  public MmcContext connectivityHandler;
  public TimeoutConfig connectionResetter;
  public final EventBus eventBus;
  public CacheSettings wifiStatus;

  public NetworkStateTracker(DcpCacheState config, PreferenceApi prefs, ConnectionManager optimizationLevel, MmcContext connectivityHandler, TimeoutConfig connectionResetter, EventBus eventBus, CacheSettings wifiStatus) {
    LOG.info("new conn details mgt");
    this.config = config;
    this.prefs = prefs;
    this.optimizationLevel = optimizationLevel;
    this.connectivityHandler = connectivityHandler;
    this.connectionResetter = connectionResetter;
    this.eventBus = eventBus;
    this.wifiStatus = wifiStatus;
    eventBus.register(this);
  }

  public abstract Boolean isAirplaneMode();

  public abstract ConnectionInfo getConnectionInfo(boolean refreshWifis);

  @Override
  public ConnectionInfo getCurrentConnection() {
    return currentConnection;
  }

  /**
   * Get name of current connection, such as SSID if WiFi is used
   */
  /**
   * True when the Wi-Fi network named is not the one of the previous connection: a new Wi-Fi
   * session starts with it.
   */
  public final boolean isNewWifiSession(String ssid) {
    return !wifiStatus.matchesPair(ssid, previousConnection.getName());
  }

  public String getCurrentConnectionName() {
    return currentConnection.getName();
  }

  public final boolean isDifferentFromPrevious(ConnectionInfo ni) {
    return !ni.equals(previousConnection);
  }

  @Override
  public ConnectionType getConnectionType() {
    Preconditions2.checkState(currentConnection != null && currentConnection.getType() != null);
    return currentConnection.getType();
  }

  /**
   * Returns whether we have switched to a new WiFi Access Point or reconnected to the current one.
   */
  public final boolean isWifiChanged(ConnectionInfo newConnection) {
    boolean changed = false;
    if (newConnection.getType().equals(ConnectionType.WIFI) && newConnection.isConnected() && previousConnection.getType().equals(ConnectionType.WIFI)) {
      String newSsid = TextUtils2.nullToEmpty(wifiStatus.getValue());
      //  with a hidden SSID and no usable name, compare the access point addresses instead
      if (isWifiSsidHidden() && (newSsid.isEmpty() || newSsid.equals("<unknown ssid>"))) {
        int newAPAddress = newConnection.getApAddress();
        changed = newAPAddress != previousConnection.getApAddress();
      } else if (newSsid.isEmpty() || newSsid.equals("<unknown ssid>") || isNewWifiSession(newSsid)) {
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Handles a connection change, refreshing the wifis when a new wifi session has started.
   * changeInfo is only logged.
   */
  public final void onConnectionChange(Object changeInfo) {
    String newSsid = TextUtils2.nullToEmpty(wifiStatus.getValue());
    boolean refreshWifis = isNewWifiSession(newSsid);
    LOG.debug("onConnectionChange refreshWifis: {} ssid={} changeInfo={} {}", refreshWifis, newSsid, changeInfo,
        (LOG.isDebugEnabled() ? org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(new Exception()) : null));
    handleConnectionChange(refreshWifis);
  }

  /* ConnectionMonitor interface */

  @Override
  public boolean isMetered() {
    // Reports the captive portal flag, not whether the network is billed by usage.
    return captive;
  }

  @Override
  public long getLastCheckedTime() {
    return lastConnectionChangeTimestamp;
  }

	/**
	 * Add a listener to be notified of changes in the current connection
	 *
	 * @param callback called with the new connection type on a network change
	 */
  @Override
	public void addListener(SimpleCallbackAPI callback) {
    registerCallback(callback, false);
  }

  /** The callback is told the new connection type on every network change (addListener). */
  public void setConnectionTypeCallback(SimpleCallbackAPI<ConnectionType> callback) {
    addListener(callback);
  }

  /** Whether a captive portal was seen in the current session. */
  public boolean wasCaptive() {
    return wasCaptive;
  }

  @Override
  public void removeListener(SimpleCallbackAPI callback) {
    synchronized (callbacks) {
      callbacks.remove(callback);
      callbackWifiOnly.remove(callback);
    }
  }

  public abstract boolean isWifiSsidHidden();

  @Override
  public abstract boolean isConnected();

  public final void handleConnectionChange(boolean refreshWifis) {
    boolean connectionChanged;
    boolean wifiChanged;
    synchronized (lock) {
      ConnectionInfo newConnection = getConnectionInfo(refreshWifis);
      LOG.info("onConnectionChange entered: {}->{}, prev=[{}] current=[{}] beforePrev=[{}]", currentConnection.getType(),
          newConnection.getType(), previousConnection, currentConnection, newConnection);
      // The old current becomes previous even when the new connection is ignored below, so
      // previous and current can then be the same object.
      previousConnection = currentConnection;

      // A non-NONE network that is not yet connected keeps the old current connection; NONE is
      // always accepted so a disconnect is recorded.
      if (newConnection.getType() != ConnectionType.NONE && !newConnection.isConnected()) {
        LOG.warn("Active network not yet connected, ignoring: type={} connected={}", newConnection.getType(), newConnection.isConnected());
      } else {
        currentConnection = newConnection;
        LOG.debug("Active network: {} isAirplaneMode={}", currentConnection, isAirplaneMode());
      }

      // Both checks run against currentConnection, not newConnection, so an ignored half-up
      // network compares the unchanged current against itself.
      wifiChanged = isWifiChanged(currentConnection);
      connectionChanged = isDifferentFromPrevious(currentConnection);
      LOG.debug("isWifiChanged={} isNetworkChange={}", wifiChanged, connectionChanged);

      long now = System.currentTimeMillis();
      // Update the last update time stamp when changed or when not updated in a long time
      if (connectionChanged || now - lastConnectionChangeTimestamp > 5 * 1000) {
        lastConnectionChangeTimestamp = now;
        LOG.debug("onConnectionChange updating lastConnectionChangeTimestamp {}", lastConnectionChangeTimestamp);
      }

      if (wifiChanged || connectionChanged) {
        LOG.warn("Connection change: {}->{} previous={} current={}", previousConnection.getType(), currentConnection.getType(),
            previousConnection, currentConnection);

        // A changed network starts out not captive until setCaptive reports otherwise.
        captive = false;

        // Moving from cellular to wifi keeps wasCaptive so a portal seen earlier in the session is
        // not forgotten.
        if (previousConnection.isCellular() && currentConnection.isWifi()) {
          //  changing from CELL to WIFI
          LOG.warn("Do not reset wasCaptive from CELL to WIFI: {}", wasCaptive);
        } else {
          String newSsid = TextUtils2.nullToEmpty(wifiStatus.getValue());
          if (isNewWifiSession(newSsid)) {
            LOG.debug("reset wasCaptive");
            wasCaptive = false;
          } else {
            LOG.warn("Do not reset wasCaptive !newWifiSession: {} wasCaptive: {}", newSsid, wasCaptive);
          }
        }
      }
      // Runs under lock after currentConnection is settled, so config and the connectivity handler
      // see the chosen connection.
      updateGlobals();
    }

    // Side effects run outside lock, so callbacks and event subscribers can call back into this
    // tracker without holding it.
    if (connectionChanged || wifiChanged) {
      connectionResetter.reset();
      LOG.info("Connection change, isOtherVpnActive={}", isOtherVpnActive);
      // The revoked-VPN timestamp is cleared only on a real network change, not a wifi-only
      // change, and not while another VPN is active.
      if (!Platform.isJ2Objc() && !isOtherVpnActive && connectionChanged) {
        if (prefs.getLong(PrefKey.VPN_REVOKED_TIMESTAMP) > 0) {
          LOG.warn("On connection change, clearing VPN_REVOKED_TIMESTAMP (no other VPN)");
          prefs.remove(PrefKey.VPN_REVOKED_TIMESTAMP);
        }
      }

      eventBus.post(new ConnectionChangedEvent(currentConnection.getType()));

      // every callback is notified on a network change; on a wifi change only those registered for wifi changes
      synchronized (callbacks) {
        for (Object callback : new HashSet(callbacks)) {
          // A callback missing from callbackWifiOnly is treated as not wanting wifi-only changes.
          if (connectionChanged || (callbackWifiOnly.containsKey(callback) && (Boolean) callbackWifiOnly.get(callback))) {
            ((SimpleCallbackAPI) callback).callback(currentConnection.getType());
          }
        }
      }
    }
  }

  public void refreshConnection(boolean refreshWifis) {
    handleConnectionChange(refreshWifis);
  }

	@EventSubscriber
	public void onEvent(OtherVpnActiveEvent event) {
		isOtherVpnActive = event.getActive();
	}

  /**
   * Register the receivers of the callbacks.
   * @param wifiCallbackOnly whether the callback is also called when only the wifi network changed
   */
  public void registerCallback(SimpleCallbackAPI callback, boolean wifiCallbackOnly) {
    synchronized (callbacks) {
      callbacks.add(callback);
      // Registering the same callback again replaces its wifi-only flag; the set keeps one entry.
      callbackWifiOnly.put(callback, wifiCallbackOnly);
    }
  }

  public void setCaptive(boolean isCaptive) {
    if (captive != isCaptive) {
      LOG.warn("captive changed {}->{}: {}", captive, isCaptive, currentConnection);
      captive = isCaptive;
    }
    // wasCaptive only goes from false to true here; it is reset in handleConnectionChange.
    if (isCaptive && !wasCaptive) {
      LOG.warn("now captive: {}", currentConnection);
      wasCaptive = true;
    }
  }

  /**
   * Updates the global variables i.e. connection type and its state of connections
   * based on the current connection and the effective optimization level.
   *
   * @return whether or not the desired state has changed
   */
  public boolean updateGlobals() {
    LOG.debug("setGlobalVars - connectionType={}, effectiveOptimizationLevel={}", currentConnection, optimizationLevel);
    boolean connChanged = false;
    if (currentConnection != null) {
      connectivityHandler.setState(currentConnection);
      connChanged = config.setConnectionTypeInfo(currentConnection.getType(), currentConnection.getName(), currentConnection.getSecurity(), prefs, optimizationLevel);
    }
    return connChanged;
  }

  /**
   * Updates the current globals. Optionally update the current connection.
   *
   * @param updateConnection updates the current ConnectionType using the Operating System's connection
   * @return whether or not the desired state has changed
   */
  public boolean updateConnectionState(boolean updateConnection) {
    // Unlike handleConnectionChange, this assigns the new connection without lock and without
    // moving it to previousConnection or notifying callbacks.
    if (updateConnection)
      currentConnection = getConnectionInfo(true);

    return updateGlobals();
  }

  public boolean isWasCaptive() {
    return wasCaptive;
  }
}

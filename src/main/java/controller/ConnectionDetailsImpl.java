package controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SimpleCallbackAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.CacheSettings;
import app.cache3.TimeoutConfig;
import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.core.SecuritySubType;
import app.stats3.MmcContext;

/**
 * The Android connection details: reads the active network from the system's connectivity, Wi-Fi
 * and telephony services and hands it to the tracking of {@link NetworkStateTracker}.
 */
public class ConnectionDetailsImpl extends NetworkStateTracker {

  /** SSID the system reports when the name is not known (no location permission, hidden network). */
  public static final String UNKNOWN_SSID = "<unknown ssid>";

  public final Context context;
  /** Wi-Fi security per access point (BSSID), as last read from the scan results. */
  public final Map<String, SecuritySubType> securityByBssid = new HashMap<>();
  public SimpleCallbackAPI<ConnectionType> connectionTypeCallback;

  @Inject
  public ConnectionDetailsImpl(Context context, DcpCacheState config, PreferenceApi prefs, ConnectionManager optimizationLevel,
                               MmcContext connectivityHandler, TimeoutConfig connectionResetter, EventBus eventBus,
                               CacheSettings wifiStatus) {
    super(config, prefs, optimizationLevel, connectivityHandler, connectionResetter, eventBus, wifiStatus);
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  /**
   * Sets the callback told the connection type on every change of the network, Wi-Fi access point
   * changes included; a callback set before is no longer called.
   */
  public void setConnectionTypeCallback(SimpleCallbackAPI<ConnectionType> callback) {
    if (connectionTypeCallback != null) {
      removeListener(connectionTypeCallback);
    }
    connectionTypeCallback = callback;
    if (callback != null) {
      registerCallback(callback, true);
    }
  }

  @Override
  public Boolean isAirplaneMode() {
    return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
  }

  @Override
  public boolean isConnected() {
    NetworkInfo active = activeNetwork();
    return active != null && active.isConnected();
  }

  @Override
  public boolean isWifiSsidHidden() {
    WifiInfo info = wifiInfo();
    return info != null && info.getHiddenSSID();
  }

  /**
   * The active network now. The Wi-Fi security is read again from the scan results when
   * refreshWifis is set or when the access point was not seen before; otherwise the one read
   * before for the same access point is kept.
   */
  @Override
  public ConnectionInfo getConnectionInfo(boolean refreshWifis) {
    NetworkInfo active = activeNetwork();
    if (active == null) {
      return new ConnectionInfo();
    }
    boolean connected = active.isConnected();
    switch (active.getType()) {
      case ConnectivityManager.TYPE_WIFI:
        return wifiConnection(connected, refreshWifis);
      case ConnectivityManager.TYPE_MOBILE:
        return new ConnectionInfo(ConnectionType.CELLULAR, active.getSubtypeName(), SecuritySubType.NOT_APPLICABLE,
            operatorName(), connected);
      default:
        // Ethernet, Bluetooth tethering and the like are neither Wi-Fi nor cellular.
        return new ConnectionInfo(ConnectionType.NONE, active.getTypeName(), SecuritySubType.NOT_APPLICABLE, null, connected);
    }
  }

  public ConnectionInfo wifiConnection(boolean connected, boolean refreshWifis) {
    WifiInfo info = wifiInfo();
    String ssid = info != null ? unquote(info.getSSID()) : null;
    String bssid = info != null ? info.getBSSID() : null;
    SecuritySubType security = SecuritySubType.UNKNOWN;
    if (bssid != null) {
      synchronized (securityByBssid) {
        SecuritySubType known = securityByBssid.get(bssid);
        if (refreshWifis || known == null || known == SecuritySubType.UNKNOWN) {
          known = securityFromScan(bssid);
          securityByBssid.put(bssid, known);
        }
        security = known;
      }
    }
    return new ConnectionInfo(ConnectionType.WIFI, null, security, ssid, connected, accessPointAddress(), bssid);
  }

  /** OPEN or SECURED from the capabilities the access point announces; UNKNOWN if it is not in the scan results. */
  public SecuritySubType securityFromScan(String bssid) {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    List<ScanResult> results;
    try {
      results = wifi != null ? wifi.getScanResults() : null;
    } catch (SecurityException e) {
      // No location permission: the scan results are not readable.
      return SecuritySubType.UNKNOWN;
    }
    if (results != null) {
      for (ScanResult result : results) {
        if (bssid.equalsIgnoreCase(result.BSSID)) {
          return isSecured(result.capabilities) ? SecuritySubType.SECURED : SecuritySubType.OPEN;
        }
      }
    }
    return SecuritySubType.UNKNOWN;
  }

  public static boolean isSecured(String capabilities) {
    if (capabilities == null) {
      return false;
    }
    return capabilities.contains("WEP") || capabilities.contains("WPA") || capabilities.contains("PSK")
        || capabilities.contains("SAE") || capabilities.contains("EAP") || capabilities.contains("OWE");
  }

  public static String unquote(String ssid) {
    if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
      return ssid.substring(1, ssid.length() - 1);
    }
    return ssid;
  }

  /** The access point's (gateway's) IPv4 address as the system's DHCP lease gives it; 0 when not known. */
  public int accessPointAddress() {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcp = wifi != null ? wifi.getDhcpInfo() : null;
    return dhcp != null ? dhcp.gateway : 0;
  }

  public String operatorName() {
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephony != null ? telephony.getNetworkOperatorName() : null;
  }

  public NetworkInfo activeNetwork() {
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
  }

  public WifiInfo wifiInfo() {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    return wifi != null ? wifi.getConnectionInfo() : null;
  }
}

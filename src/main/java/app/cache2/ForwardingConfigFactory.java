/*
 * Builds the proxy forwarding config for the current connection. It gathers the current network
 * slot, the global config sections, the connection's busy and stopped state, and several user
 * preferences. The actual decision is delegated to GlobalConfig.calculateConfig. create is only an
 * alias that passes its arguments straight through.
 */
package app.cache2;

import com.velledex.common.config.DataCompressionProxyForwardingAlternateConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;

import java.util.Set;

import app.core.ConnectionInfo;
import app.core.ConnectionManager;
import app.core.FeatureType;
import app.activation.NetworkUtils2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.otp.LicenseHelper;

public abstract class ForwardingConfigFactory
{
  /** Same as createForwardingConfig. */
  public static DataCompressionProxyForwardingConfig create(DcpCacheState cacheState, PreferenceApi prefs, ConnectionManager connection, boolean privacyMode)
  {
    return createForwardingConfig(cacheState, prefs, connection, privacyMode);
  }

  public static DataCompressionProxyForwardingConfig createForwardingConfig(DcpCacheState cacheState, PreferenceApi prefs, ConnectionManager connection, boolean privacyMode)
  {
    // The current slot supplies the network type and network name passed below.
    ConnectionInfo connectionInfo = cacheState.getCurrentSlot();
    GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

    // Each of these three configs is built from its matching section of the global config. All
    // three are passed to calculateConfig as candidates.
    DataCompressionProxyForwardingConfig dcpconfig = new DataCompressionProxyForwardingConfig(globalConfig.getDcpForwarding());
    DataCompressionProxyForwardingAlternateConfig alternatecfg = new DataCompressionProxyForwardingAlternateConfig(globalConfig.getDcpForwardingAlternate());
    WifiPrivacyOnlyProxyForwardingConfig wifiConfig = new WifiPrivacyOnlyProxyForwardingConfig(globalConfig.getProxyForwardingConfig());

    Set<FeatureType> featureTypeSet = LicenseHelper.getActiveFeatures(prefs);
    // ENCRYPT is added to whatever set getActiveFeatures returns, so it is always among the
    // features passed on.
    featureTypeSet.add(FeatureType.ENCRYPT);
    // The arguments are positional, so their order must match calculateConfig's parameter list
    // exactly. The network name and the Wi-Fi SSID are passed separately.
    return globalConfig.calculateConfig(connectionInfo.getNetworkType(),
        privacyMode,
        connectionInfo.getNetworkName().toString(),
        connection.isBusy(),
        connection.isStopped(),
        true,
        NetworkUtils2.toServerRegion(prefs.getString(PrefKey.DCP_SERVER_REGION)),
        prefs.getBoolean(PrefKey.ALLOW_WIFI_COMPRESSION),
        dcpconfig, alternatecfg,
        wifiConfig,
        prefs.getString(PrefKey.WIFI_NETWORKS_TO_SECURE),
        connection.getWifiSsid(),
        prefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS),
        prefs.getBoolean(PrefKey.PLACE_SHIFTING),
        prefs,
        featureTypeSet);
  }
}

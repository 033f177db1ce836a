/*
 * Caches one DataCompressionProxyForwardingConfig looked up in the global MoboConfigInstance
 * config from the current connection, preferences and license features. Builds go through
 * getDcpConfig(update, ...) under dcpConfigLock: updateDcpConfig forces a rebuild, while the
 * three-argument getter builds only when nothing is cached. The no-argument getter reads the
 * volatile field without locking and throws NotFoundException until the first build.
 */
package com.velledex.common.config;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.utilities.exceptions.NotFoundException;

import app.otp.LicenseHelper;

import app.core.PrefKey;
import app.core.ConnectionInfo;
import app.activation.NetworkUtils2;
import app.core.PreferenceApi;
import app.core.ConnectionManager;

/**
 * Manages a DataCompressionProxyForwardingConfig
 */
public class DataCompressionProxyManager
{
  private volatile DataCompressionProxyForwardingConfig dcpConfig;
  private final Object dcpConfigLock = new Object();

  /**
   * Passes connection type, security state and level, network id, SSID, region and the related
   * preferences and license features to a single lookup; nothing is cached here.
   */
  private DataCompressionProxyForwardingConfig makeDcpConfig(ConnectionInfo connInfo, PreferenceApi prefs, ConnectionManager connectionManager)
  {
    return MoboConfigInstance.get().getGlobal().getDataCompressionProxyForwardingConfig(connInfo.getConnectionType(), connInfo.isSecure(), connInfo.getSecurityType().toString(), connectionManager.getSecurityLevel(), connectionManager.getNetworkId(), FeatureManager.isSecureFeatureOn(prefs), NetworkUtils2.parseRegion(prefs.getString(PrefKey.DCP_SERVER_REGION)), prefs.getBoolean(PrefKey.ALLOW_WIFI_COMPRESSION), prefs.getString(PrefKey.WIFI_NETWORKS_TO_SECURE), connectionManager.getCurrentSsid(), prefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS), prefs.getBoolean(PrefKey.PLACE_SHIFTING), prefs, LicenseHelper.getActiveFeatures(prefs));
  }

  public DataCompressionProxyForwardingConfig getDcpConfig() throws NotFoundException
  {
    if (this.dcpConfig == null)
    {
      throw new NotFoundException("no DCP config");
    }
    return this.dcpConfig;
  }

  public DataCompressionProxyForwardingConfig updateDcpConfig(ConnectionInfo connInfo, PreferenceApi prefs, ConnectionManager connectionManager)
  {
    return getDcpConfig(true, connInfo, prefs, connectionManager);
  }

  /**
   * When a config is cached and update is false, the arguments are ignored and the cached instance
   * is returned.
   */
  public DataCompressionProxyForwardingConfig getDcpConfig(boolean update, ConnectionInfo connInfo, PreferenceApi prefs, ConnectionManager connectionManager)
  {
    synchronized (this.dcpConfigLock)
    {
      if ((this.dcpConfig == null) || (update)) {
        this.dcpConfig = makeDcpConfig(connInfo, prefs, connectionManager);
      }
      return this.dcpConfig;
    }
  }

  public DataCompressionProxyForwardingConfig getDcpConfig(ConnectionInfo connInfo, PreferenceApi prefs, ConnectionManager connectionManager)
  {
    return getDcpConfig(false, connInfo, prefs, connectionManager);
  }
}

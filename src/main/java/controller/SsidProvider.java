package controller;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.cache3.CacheSettings;
import dataaccess.NetworkAccessPointStore;

/**
 * Follows the connection type for the per-network (SSID) settings: each change is handed to the
 * settings so they switch to the network now in use; the access points seen are kept in the
 * network access point store.
 */
public class SsidProvider {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(SsidProvider.class.getSimpleName());

    private final NetworkAccessPointStore accessPoints;
    private volatile ConnectionType lastConnectionType;

    public SsidProvider(NetworkAccessPointStore accessPoints) {
        this.accessPoints = accessPoints;
    }

    public ConnectionType getLastConnectionType() {
        return lastConnectionType;
    }

    public void onConnectionChanged(ConnectionType connectionType, CacheSettings cacheSettings) {
        LOG.debug("connection type {} -> {}", lastConnectionType, connectionType);
        lastConnectionType = connectionType;
        cacheSettings.setConnectionType(connectionType);
    }
}

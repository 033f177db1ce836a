package app.core;

import app.headers.ConnectionCallback;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Controls one connection's lifecycle and state flags.
 */
public interface ConnectionManager {
    void reset();
    boolean isReady();
    boolean isStopped();
    boolean isActive();
    boolean isPaused();
    int getState();
    boolean supportsConnection(ConnectionType type);
    /**
     * Connect and disconnect report success as a boolean.
     */
    boolean connectWith(Integer id, String name, ConnectionCallback callback);
    boolean disconnectFrom(Integer id, String name, ConnectionCallback callback);
    void setPaused(boolean paused);
    boolean isBusy();
    boolean handleMessage(ConnectionInfo message);
    /**
     * Forwarding flags the proxy-forwarding choice reads (GlobalConfig.calculateConfig): isBusy is
     * its closeWifi, isStopped its maxCompression, getWifiSsid its wifiOnlyBaseDefault. The
     * config code calls them by the names below.
     */
    boolean getWifiSsid();
    default boolean getSecurityLevel() {
        return isBusy();
    }
    default boolean getNetworkId() {
        return isStopped();
    }
    default boolean getCurrentSsid() {
        return getWifiSsid();
    }
    /** The management console is on for this connection. */
    boolean isMmcEnabled();
    /** The agent is registered with the management console. */
    boolean isRegistered();
}

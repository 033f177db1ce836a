package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import app.cache3.ActivityMonitor;
import app.headers.ConnectionCallback;

/**
 * Tracks the device's connections (Wi-Fi, cellular) the engine's proxied traffic leaves on, picks
 * the connection of each request (bonding, Wi-Fi boost, secure Wi-Fi) and tells its listeners when
 * a connection comes up, changes its addresses or goes away. BondingConnectionManager implements it.
 */
public interface ProxyTracker {

    /** Hears about connections coming up, changing and going away. */
    interface ConnectionListener {
        /** The primary connection is now {@code type}. */
        void onConnected(ConnectionType type);

        /** The connection {@code type} is up with these addresses. */
        void onChanged(ConnectionType type, List<InetAddress> addresses);

        /** The connection {@code type} went away. */
        void onDisconnected(ConnectionType type);
    }

    void addListener(ConnectionListener listener);

    void removeListener(ConnectionListener listener);

    // ------------------------------------------------------------------ state

    void reset();

    boolean isInitialized();

    boolean isStarted();

    boolean isRunning();

    boolean isTracking();

    boolean isForwarding();

    boolean isSecured();

    void setSecured(boolean secured);

    void setActive(boolean value);

    void setProtectionEnabled(boolean enabled);

    boolean isBondingActive();

    boolean isWifiBoostValidated();

    boolean setRedirecting(boolean captive);

    void setSuspended(boolean suspended);

    void setDebug(boolean debug);

    void setSsid(String ssid);

    void setSsidList(String[] ssids);

    void setPort(int port);

    void setCheckInterval(int seconds);

    int getUid();

    void setUid(int uid);

    ActivityMonitor.ActivityType getState();

    void clearSession();

    // ------------------------------------------------------------------ connections

    boolean isSupported(ConnectionType type);

    boolean isHandled(ConnectionType type);

    boolean isSameType(ConnectionType type, ConnectionType test);

    ConnectionType getActiveConnectionType();

    ConnectionType getLastConnectionType();

    void setConnectionType(ConnectionType type);

    List<InetAddress> getDnsServers(ConnectionType type);

    void logEvent(ConnectionType type, String msg, Object... args);

    // ------------------------------------------------------------------ requests

    void addConnection(PendingRequest request);

    void removeConnection(PendingRequest request);

    boolean connect(PendingRequest connection, boolean firstReadOccurred, ConnectionCallback httpRequest, Boolean isPostRequest);

    void disconnect(PendingRequest request);

    ConnectionType resolveConnectionType(PendingRequest request);

    ConnectionType findConnectionType(PendingRequest request, InetSocketAddress[] dest, AddressResolver resolver);

    void onResponseComplete(int id);

    void onRequestRemoved(int id);

    boolean onConnectException(PendingRequest request, Exception exception);

    boolean onProcessException(PendingRequest request, Exception exception, boolean firstReadOccurred, boolean canRewindRequest);

    // ------------------------------------------------------------------ traffic

    void recordUsage(ConnectionType type, long bytesReadTime, long bytesSentTime);

    void recordBytes(ConnectionType type, long bytesReceived, long quietMs);

    void recordTraffic(ConnectionType type, long bytesReceived, long quietMs, boolean relevant);

    void onDataRead(ConnectionType type, long time);
}

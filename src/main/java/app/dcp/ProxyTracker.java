package app.dcp;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.InetAddress;
import java.util.List;

/**
 * Tracks the device's connections (Wi-Fi, cellular) that the engine's proxied traffic can leave on,
 * and tells its listeners when one comes up, changes its addresses or goes away.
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
}

package app.problemreport;

import com.velledex.common.config.GlobalConfig;

import java.util.Set;

/**
 * The engine's client controller (com.velledex.cacheengine.ClientControllerImpl): what the
 * settings, the pause manager and the services ask of the running client — its cache, its
 * authentication state, the configured network restrictions, and the proxy-mode service's start
 * and stop.
 */
public interface CacheFileManager {

    /** Empties the HTTP cache; "" when done, else the error to show. */
    String clearCache();

    /** Forgets the authentication state (the signed-in sessions); true when there was one. */
    boolean clearAuthState();

    /** Signs the client in again with the management console. */
    void reregister();

    void setUserId(String userId);

    void setBlockOverrideAllowedList(Set<String> hosts);

    /** Writes the usage counted in memory to the database. */
    void flush();

    GlobalConfig.VpnConfig getVpn();

    boolean isCellularAllowed();

    boolean isWifiAllowed();

    /** Starts the proxy-mode service's engine; false when it cannot start now. */
    boolean tryStart(ConnectionState connectionState, Object service, Object reserved1, Object reserved2);

    void release(ConnectionState connectionState);

    void shutdown();

    /** The cache's profile with its allocator, for the settings' cache summary; null when the cache has none. */
    CacheProfileHolder getProfileHolder();
}

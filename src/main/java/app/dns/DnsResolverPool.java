package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.UnknownHostException;

import org.xbill.DNS.Resolver;

import app.core.PreferenceApi;
import app.dcp.ProxyTracker;

/**
 * Makes the DNS resolvers the engine sends its own queries through (DNS64 discovery, host
 * lookups): a resolver for the DNS servers of one connection type.
 */
public interface DnsResolverPool {

    /**
     * @param connectionType the connection whose DNS servers answer
     * @param authHost       the host the queries are about (names the resolver in the logs)
     * @param proxySelector  the connection tracker that knows each connection's DNS servers
     * @param timeoutMs      how long a query may take
     * @param prefs          the settings
     */
    Resolver createResolver(ConnectionType connectionType, String authHost, ProxyTracker proxySelector,
                            long timeoutMs, PreferenceApi prefs) throws UnknownHostException;
}

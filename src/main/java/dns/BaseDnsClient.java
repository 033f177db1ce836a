package dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import app.cache2.DcpCacheState;
import app.core.PreferenceApi;
import app.dcp.AddressResolver;
import app.dns2.NetworkController;

/**
 * A client of one upstream DNS server for the tunnel (vpn/DnsOverHttpsClient is the HTTPS one):
 * queries the tunnel captured for {@link #vpnSocketAddress} go to {@link #remoteSocketAddress}
 * over the protocol of the subclass, answers come back through the {@link DnsResponseParser}.
 * The configured protocol (DnsProtocolConfig) gives the server's URL and content type; an
 * authenticator of the network, when there is one, signs or encrypts the queries.
 */
public abstract class BaseDnsClient {

    public final Logger logger = MoboLogger.INSTANCE.getLogger(getClass().getSimpleName());

    public final InetSocketAddress vpnSocketAddress;
    public final InetSocketAddress remoteSocketAddress;
    public final ConnectionType connectionType;
    public final DnsQueryBuilder dnsQueryBuilder;
    public final DnsResponseParser dnsResponseParser;
    public final DcpCacheState cacheEngineContext;
    public final DnsProtocolConfig networkConfig;
    public final NetworkController authenticator;
    public final PreferenceApi moboSharedPrefs;
    public final AddressResolver proxyPlatform;
    /** The server's URL: the configured uri when absolute, else https://server + uri. */
    public final String serverUrl;

    /** Whether the last query went out (false: held back, e.g. until authentication completed). */
    public volatile boolean sendFlag;
    /** Set by start() once the client can send. */
    public volatile boolean started;

    public BaseDnsClient(InetSocketAddress vpnSocketAddress, InetSocketAddress remoteSocketAddress,
                         ConnectionType connectionType, DnsQueryBuilder dnsQueryBuilder,
                         DnsResponseParser dnsResponseParser, DcpCacheState cacheEngineContext,
                         DnsProtocolConfig networkConfig, NetworkController authenticator,
                         PreferenceApi moboSharedPrefs, AddressResolver proxyPlatform) {
        this.vpnSocketAddress = vpnSocketAddress;
        this.remoteSocketAddress = remoteSocketAddress;
        this.connectionType = connectionType;
        this.dnsQueryBuilder = dnsQueryBuilder;
        this.dnsResponseParser = dnsResponseParser;
        this.cacheEngineContext = cacheEngineContext;
        this.networkConfig = networkConfig;
        this.authenticator = authenticator;
        this.moboSharedPrefs = moboSharedPrefs;
        this.proxyPlatform = proxyPlatform;
        this.serverUrl = serverUrl(networkConfig, remoteSocketAddress);
    }

    static String serverUrl(DnsProtocolConfig config, InetSocketAddress remote) {
        String uri = config.getUri() == null ? "" : config.getUri();
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return uri;
        }
        String host = config.getServerOrNull() != null ? config.getServerOrNull() : remote.getHostString();
        return "https://" + host + (uri.isEmpty() || uri.startsWith("/") ? uri : "/" + uri);
    }

    /** Makes the client ready to send; true when it is. */
    public abstract boolean start();

    /** Drops the connection to the server and starts again. */
    public abstract void reconnect();

    /** Sends one request body (what the query builder made) to the server. */
    public abstract void sendToServer(byte[] dnsRequest);

    /** A datagram arrived for a client whose answers come over sockets (not over HTTP callbacks). */
    public abstract void handleIncoming(InetSocketAddress requestDestAddress, InetSocketAddress incomingDestAddress,
                                        ByteBuffer dnsResponseBuffer);

    /** An answer of the server: a 200 carries the DNS response, anything else is an error of the exchange. */
    public void handleResponse(int status, Function<String, String> header, byte[] body) {
        if (status != 200) {
            handleError(false, new IOException("DNS server answered " + status + " " + header.apply("Content-Type")));
            return;
        }
        dnsResponseParser.onResponse(body, vpnSocketAddress);
    }

    /** The exchange failed; with reconnect the client starts a new connection for the next query. */
    public void handleError(boolean reconnect, IOException error) {
        logger.warn("DNS exchange with {} failed: {}", serverUrl, error.toString());
        dnsResponseParser.onError(error);
        if (reconnect) {
            reconnect();
        }
    }

    /** The request headers every query carries: the configured content type, of the query body and asked back as the accepted one. */
    public Set getHeaders() {
        String contentType = networkConfig.getContentType();
        if (contentType == null || contentType.isEmpty()) {
            return Collections.emptySet();
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Accept", contentType);
        return headers.entrySet();
    }

    /** The host name of the server (what TLS verifies). */
    public String getServerHost() {
        try {
            String host = URI.create(serverUrl).getHost();
            return host != null ? host : remoteSocketAddress.getHostString();
        } catch (IllegalArgumentException e) {
            return remoteSocketAddress.getHostString();
        }
    }

    /** Queries are authenticated when the network has an authenticator and the protocol asks for it. */
    public boolean isAuthenticationEnabled() {
        return authenticator != null && networkConfig.getAuth() != null;
    }
}

package app.events;

import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;

import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.InetAddress;

import app.accounts.VpnManager;
import app.bandwidth.SocketManager;
import app.dcp.CookieWatcher;
import app.dcp.ProxyEvents;
import app.dns2.NetworkController;
import client.ClientContext;

/**
 * The registry of the outside protocols (the tunnels traffic may leave through, such as OpenVPN):
 * the VPN manager configures the active one from its profile and reads the bytes each carried.
 * The engine's implementation is injected into the service (CacheEngineModule) and handed on to
 * the engine parts that use it.
 */
public interface EventLog {

    /** A protocol change was asked for and is not applied yet. */
    boolean isOverridePending();

    long getBytesSent(OutsideProtocolConfig.OutsideProtocol protocol);

    long getBytesReceived(OutsideProtocolConfig.OutsideProtocol protocol);

    /** Sets up the protocol for the profile's network controller; the VPN manager is told of its state. */
    void configure(OutsideProtocolConfig.OutsideProtocol protocol, NetworkController profile, CryptoHelperAPI cryptoHelper,
                   VpnManager vpnManager, ClientContext clientContext);

    /** The VPN is up: the configured protocols start, with the proxy and the socket protector they use. */
    void start(CookieWatcher proxy, SocketManager protector);

    /** Stops the running protocols. */
    void reset();

    /** The context of the protocol that captures requests to the host; NotFoundException when none does. */
    ProxyEvents findForHost(String host, CaptureRuleConfig.ForwardMode forwardMode) throws NotFoundException;

    /** The context of the protocol that captures the address and port; NotFoundException when none does. */
    ProxyEvents findForAddress(InetAddress address, int port, CaptureRuleConfig.ForwardMode forwardMode) throws NotFoundException;
}

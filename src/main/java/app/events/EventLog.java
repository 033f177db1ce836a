package app.events;

import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;

import app.accounts.VpnManager;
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
}

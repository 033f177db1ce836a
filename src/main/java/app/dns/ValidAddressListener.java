package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.Inet6Address;
import java.util.Set;

import app.core.AddressValidity;

/**
 * The VPN platform as DNS64 discovery sees it: which address families a connection has, and what
 * it is told when they change or when the network's NAT64 prefixes were discovered (the tunnel
 * then routes and synthesizes for them).
 */
public interface ValidAddressListener {

    /**
     * The address families {@code type} has.
     *
     * @param refresh whether to read them again from the system
     * @throws NotFoundException when the connection has none (not connected)
     */
    AddressValidity getValidAddressOrThrow(boolean refresh, ConnectionType type) throws NotFoundException;

    void onValidAddressChange(ConnectionType type, AddressValidity validity);

    void onDns64PrefixesDiscovered(Set<Inet6Address> prefixes, ConnectionType type);
}

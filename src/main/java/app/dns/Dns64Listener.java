package app.dns;

import com.velledex.net.packets.IPPacket;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsRouteMap;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.xbill.DNS.Message;

import app.accounts.VpnManager;
import app.core.NetworkTrafficRedirectingListener;
import app.core.PrefKey;

/**
 * The DNS64 side of a connection (Dns64Manager): discovers the NAT64 prefixes of an IPv6-only
 * network, synthesizes IPv6 addresses for IPv4-only answers, and rewrites the DNS queries and
 * answers that pass the tunnel for it.
 */
public interface Dns64Listener extends NetworkTrafficRedirectingListener {

    void onStart(ValidAddressListener vpnListener);

    void onPreferenceChange(PrefKey key, ValidAddressListener vpnListener);

    void stop();

    void setSessionManager(VpnManager sessionManager);

    boolean isDiscovered();

    boolean hasNetworkPrefixes();

    boolean matchesNetworkPrefix(Inet6Address address);

    /** The IPv6 address of {@code address} under the network's prefix. */
    InetAddress synthesizeAddress(Inet4Address address) throws NotFoundException;

    void notifyPrefixesDiscovered();

    /** The queries to send for {@code request} (an A query goes in front of a lone AAAA query). */
    IPPacket[] rewriteRequest(IPPacket request);

    /**
     * The answer to pass on for {@code recvBuffer}; {@code ports[0]} holds the remote id and is
     * replaced by the local id when the answer belongs to a query of DNS64.
     *
     * @throws NotFoundException when the answer is dropped
     */
    ByteBuffer onResponseReceived(int[] ports, ByteBuffer recvBuffer, boolean port0Matches, Message msg)
            throws NotFoundException;

    void onRemoteIdDropped(DnsRouteMap.Route route);
}

package dns;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Takes what the upstream DNS server answered back to the tunnel: the wire-format response for
 * the client that asked (the app's address inside the VPN), or the failure of the exchange.
 */
public interface DnsResponseParser {

    void onResponse(byte[] response, InetSocketAddress client);

    void onError(IOException error);
}

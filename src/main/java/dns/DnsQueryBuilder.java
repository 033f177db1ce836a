package dns;

/**
 * Turns a DNS query the tunnel captured (the wire-format message) into the request body a DNS
 * client sends upstream; DNS-over-HTTPS with "application/dns-message" sends the message as it is.
 */
public interface DnsQueryBuilder {

    byte[] build(byte[] query);
}

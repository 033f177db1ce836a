package app.dns;

/**
 * The handler of the DNS queries sent to one of the tunnel's virtual DNS addresses on one
 * connection (DnsHandlerManager keeps one per address, connection type and IP family).
 */
public interface DnsHandler {
}

package app.dns;

/**
 * Makes the DNS resolvers the engine sends its own queries through.
 */
public interface DnsResolverPool {
}

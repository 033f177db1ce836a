package app.data;

/**
 * The network gateway of the engine (CacheEngineModule.provideNetworkGateway), built over the
 * partner's credential parser; the VPN manager and the status providers are given it.
 */
public interface DnsReader {
}

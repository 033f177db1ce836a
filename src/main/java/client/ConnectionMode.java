package client;

/**
 * How the client carries traffic to the engine: through the device VPN, or through a local proxy.
 */
public enum ConnectionMode {
    VPN,
    PROXY
}

package app.dcp;

/**
 * A proxied connection the bonding manager may double tap: when its request waits too long on
 * the primary network, a second request handler opens the same request on the other network
 * (ClientConnection).
 */
public interface DoubleTapRequest extends ProxyRequestInfo {

    /** The bytes of the request sent upstream so far. */
    long getRequestBytes();

    /** Opens a second request handler for the same request; false only if registering it failed. */
    boolean doubleTap();

    /** Whether the connection was idle longer than its idle timeout. */
    boolean isTimedOut();

    void close();
}

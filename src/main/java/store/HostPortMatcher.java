package store;

/**
 * Tells whether a host and port belong to an account, for account lookups by address.
 */
public interface HostPortMatcher {

    boolean matches(String host, int port);
}

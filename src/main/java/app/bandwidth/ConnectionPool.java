package app.bandwidth;

/**
 * Keeps the proxy's open connections (the request manager): a connection takes itself out when it
 * is released.
 */
public interface ConnectionPool {

    /** Forgets the connection (released, closed or cancelled). */
    void remove(SelectionHandler connection);
}

package app.dcp;

/**
 * Told the bytes a tunnelled (CONNECT) connection read from the client so far, with the host and the
 * statistics source of its request (ClientConnection.reportTunnelBytes).
 */
public interface TunnelListener {

    void onTunnelBytes(long bytesRead, String host, String sourceId);
}

package app.dcp;

/**
 * The context the packet engine's TCP connections are handled in: it is told what their tunnelled
 * (passthrough) requests read from the client (as the connections' TunnelListener).
 */
public interface HandlerContext extends TunnelListener {
}

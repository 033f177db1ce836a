package app.dcp;

/**
 * The context the packet engine's TCP connections are handled in (their selection registry).
 */
public interface HandlerContext {
}

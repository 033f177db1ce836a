package app.dns;

/**
 * Hands out the DNS64 manager of a connection.
 */
public interface Dns64ManagerProvider {
}

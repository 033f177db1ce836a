package app.dcp;

/**
 * Resolves the app (uid) behind a connection of the device.
 */
public interface UidResolverApi {
}

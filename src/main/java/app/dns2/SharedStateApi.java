package app.dns2;

/**
 * State shared between the engine's authenticated proxies.
 */
public interface SharedStateApi {
}

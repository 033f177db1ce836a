package app.problemreport;

/**
 * Controls the engine's local proxy service for the service and receivers: reset when the engine
 * starts, told of network changes, disabled on boot and shutdown.
 */
public interface ProxyController {

    void reset();

    /** Something that bears on the proxy changed (e.g. "roaming"): it applies its state again. */
    void notifyChange(String reason);

    void onNetworkChanged(Object networkState);

    void disable();

    boolean isEnabled();
}

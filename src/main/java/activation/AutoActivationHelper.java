package activation;

import app.cache3.FlagListener;

/**
 * Activation without user input (from the managed configuration or the install referrer), started
 * once the device has a network: listeners are told when connectivity (network or VPN) changes so a
 * pending activation can be tried again.
 */
public interface AutoActivationHelper {

    /** Tells {@code listener} of every change of connectivity (network connected or VPN enabled). */
    void register(FlagListener listener);

    /** A network is connected, so an activation request can be sent. */
    boolean isNetworkAvailable();

    /** Auto activation is configured for this install. */
    boolean isEnabled();

    /** Starts the auto activation. */
    void activate();
}

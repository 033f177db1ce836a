package prefs;

/**
 * The network policy: which kinds of network the app may work on now (the system's connectivity,
 * the client's restrictions).
 */
public interface ConnectionManagerBase {

    /** Whether a network is connected now. */
    boolean isNetworkAvailable();

    boolean isWifiActive();

    boolean isCellularActive();
}

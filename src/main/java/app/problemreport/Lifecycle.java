package app.problemreport;

/**
 * Told of the device's idle (doze) state changes by the pause manager (BaseVpnPauseManager's
 * dozeHandler); the data compression proxy's test task (DcpTestTask, CacheEngineModule's Lifecycle)
 * tests the proxy again when the device wakes up.
 */
public interface Lifecycle extends app.dcp.TestStartable {

    void onStateChanged(boolean idle, boolean interactive);
}

package app.problemreport;

/**
 * The run-time metrics the app counts between two boots of the device (restarts, failures); the
 * boot broadcast (ServiceManager.onDeviceBoot) clears them.
 */
public interface MetricsRecorder {

    void clear();
}

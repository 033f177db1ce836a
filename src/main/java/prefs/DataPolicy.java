package prefs;

/**
 * The system's data policy for the app: whether the device restricts the app's background data
 * (Data Saver) and whether the current network is metered or roaming.
 */
public interface DataPolicy {

    /** Data Saver restricts the app's background data. */
    boolean isBackgroundDataRestricted();

    boolean isActiveNetworkMetered();

    boolean isRoaming();

    /** Whether optimisation may run now: with "optimization only while roaming" set, only when roaming. */
    boolean isOptimizationAllowed();
}

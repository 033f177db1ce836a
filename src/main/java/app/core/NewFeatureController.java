package app.core;

/**
 * Controller functionality common to any feature.
 */
public interface NewFeatureController {

    /** Turn on feature operation. */
    void start();

    /** Query if the feature is currently operating. */
    boolean isRunning();

    /** Turn off feature operation. */
    void release();

    /** Initiate re-reading the feature configuration. */
    void refresh();

}

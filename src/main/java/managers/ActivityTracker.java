package managers;

/**
 * Tracks whether the user is looking at the app: screens report when they come to the front and
 * leave it.
 */
public interface ActivityTracker {

    void onScreenResumed(String screenName);

    void onScreenPaused(String screenName);

    /** Whether a screen of the app is in front. */
    boolean isInForeground();

    /** Wall-clock time (ms) of the last screen resumed; 0 before any. */
    long getLastResumedTime();
}

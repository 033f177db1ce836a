package app.reporting;

/**
 * Records the user's feature switches as events (time, event code) for the reporting: the codes
 * come in on/off pairs per feature (optimize 0/1, secure 2/3, bond 4/5, block 6/7, pause 8/9,
 * ZTNA 10/11).
 */
public interface AnalyticsTracker {

    void track(long time, int event);

    default void record(long time, int event) {
        track(time, event);
    }

    default void recordEvent(long time, int event) {
        track(time, event);
    }
}

package app.reporting;

import java.util.List;

/**
 * Keeps the recorded events until the reporting takes them.
 */
public interface Reporter {

    void report(long time, int event);

    /** The events recorded since the last call, oldest first; each is {time, event}. */
    List<long[]> drainEvents();
}

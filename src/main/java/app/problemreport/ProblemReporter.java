package app.problemreport;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks problem reports being built and sent: while one is, the service keeps itself in the
 * foreground so the report is not cut short.
 */
public final class ProblemReporter {
    private static final AtomicInteger ACTIVE = new AtomicInteger();

    private ProblemReporter() {
    }

    /** A report starts being built. */
    public static void begin() {
        ACTIVE.incrementAndGet();
    }

    /** A report was sent, or failed. */
    public static void end() {
        ACTIVE.decrementAndGet();
    }

    public static boolean isActive() {
        return ACTIVE.get() > 0;
    }
}

package app.stats3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State of the management-console thread between two runs of its tasks: whether it should stop,
 * when the tasks last ran, how many runs in a row failed, and from that how long to sleep.
 */
public class RemReportContext {
    public static final Logger logger = LoggerFactory.getLogger(RemReportContext.class.getSimpleName());

    /**
     * Process-wide: true while a remote (REM) diagnostics report is being gathered; then the
     * program logs more (DiagnosticsConfig.isLogNetworkProperties) and adds extra statistics to
     * its notifications. Off unless a report run turns it on.
     */
    public static volatile boolean remReport;

    public static boolean isRemReport() {
        return remReport;
    }

    public static boolean isDiagnosticsEnabled() {
        return remReport;
    }

    /** An error seen while building what the report shows; fatal ones are logged as errors. */
    public static void reportError(boolean fatal, String message) {
        if (fatal) {
            logger.error("REM report error: {}", message);
        } else {
            logger.warn("REM report problem: {}", message);
        }
    }


    public boolean stopRequested;
    public boolean stopped;
    public boolean pending;
    public long interval;
    public long lastRunTime;
    public long sleepStartTime;
    public int consecutiveFailures;

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /** True once the tasks have ended the thread's work (a stop was requested). */
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public void setSleepStartTime(long sleepStartTime) {
        this.sleepStartTime = sleepStartTime;
    }

    public int getConsecutiveFailures() {
        return consecutiveFailures;
    }

    public void setConsecutiveFailures(int consecutiveFailures) {
        this.consecutiveFailures = consecutiveFailures;
    }

    /**
     * Time left until the next run: the scheduler's delay for the current failure streak, counted
     * from the last run; never negative.
     */
    public long getSleepTime(Scheduler scheduler) {
        long next = lastRunTime + scheduler.getDelay(consecutiveFailures);
        return Math.max(0L, next - scheduler.now());
    }

    @Override
    public String toString() {
        return "RemReportContext[stopRequested=" + stopRequested + ", stopped=" + stopped + ", lastRunTime="
                + lastRunTime + ", consecutiveFailures=" + consecutiveFailures + "]";
    }
}

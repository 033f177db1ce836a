package app.problemreport;

/**
 * The periodic reporter attached to the connection statistics (ConnectionState.attachReporter):
 * started when attached, it sends what the statistics collected every report interval.
 */
public interface PushAuthController {

    /** The time between two reports, in milliseconds. */
    void setReportInterval(int intervalMillis);

    void start();

    /** Sends what the statistics collected so far now (BondingConnectionManager.reportStats). */
    void report();
}

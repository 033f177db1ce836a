package app.problemreport;

/**
 * Makes the client that sends problem reports to the report server.
 */
public interface ProblemReporterFactory {
    ProblemReporterSubmitter newClient();
}

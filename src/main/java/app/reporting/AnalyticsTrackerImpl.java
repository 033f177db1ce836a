package app.reporting;

import com.velledex.common.config.ReportConfig;

/**
 * The tracker over the process's reporter: each event goes to the reporter the provider hands out,
 * unless the reporting settings turn event reports off.
 */
public class AnalyticsTrackerImpl implements AnalyticsTracker {
    private final ReporterProvider reporterProvider;
    private final ReportConfig config;

    public AnalyticsTrackerImpl(ReporterProvider reporterProvider, ReportConfig config) {
        this.reporterProvider = reporterProvider;
        this.config = config;
    }

    @Override
    public void track(long time, int event) {
        if (config != null && !config.isReportEvents()) {
            return;
        }
        reporterProvider.getReporter(this).report(time, event);
    }
}

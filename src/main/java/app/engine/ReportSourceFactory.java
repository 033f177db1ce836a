/*
 * Static helper that builds the AnalyticsTracker as an AnalyticsTrackerImpl from a
 * ReporterProvider and the reporting configuration.
 */
package app.engine;

import com.velledex.common.config.ReportConfig;

import app.reporting.AnalyticsTracker;
import app.reporting.AnalyticsTrackerImpl;
import app.reporting.ReporterProvider;

public abstract class ReportSourceFactory {
    public static AnalyticsTracker createReportSource(
            ReporterProvider reporterHolder, ReportConfig config) {
        return new AnalyticsTrackerImpl(reporterHolder, config);
    }
}

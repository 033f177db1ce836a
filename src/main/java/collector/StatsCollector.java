package collector;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import aggregation.DataUsageAggregator;
import aggregation.IntermediateAggregator;
import app.problemreport.ConnectionState;
import app.reporting.AnalyticsTracker;

/**
 * The data-usage collection task the client manager registers on the statistics thread: each run
 * takes the requests the connection statistics recorded since the last run, folds them through the
 * intermediate aggregator into the statistics registry and has the data-usage aggregator write them
 * to the databases. The analytics tracker gets the time and the number of records of each run.
 */
public class StatsCollector implements Runnable {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(StatsCollector.class.getSimpleName());

    public ConnectionState connectionState;
    public AnalyticsTracker analytics;

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public void setAnalytics(AnalyticsTracker analytics) {
        this.analytics = analytics;
    }

    @Override
    public void run() {
        ConnectionState state = connectionState;
        if (state == null) {
            log.warn("No connection statistics set, nothing to collect");
            return;
        }
        IntermediateAggregator intermediate = IntermediateAggregator.INSTANCE;
        int records = intermediate.aggregate(state.drainRequests());
        AnalyticsTracker tracker = analytics;
        if (tracker != null) {
            tracker.track(System.currentTimeMillis(), records);
        }
        DataUsageAggregator aggregator = intermediate.dataSource;
        if (aggregator != null) {
            aggregator.triggerAggregation(records);
        }
    }
}

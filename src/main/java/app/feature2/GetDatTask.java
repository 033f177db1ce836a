package app.feature2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.netstats.RequestCounters;
import app.stats.StatType;
import chartdata.ChartData;
import chartdata.ChartModel;
import chartdata.TimeRange;
import datasources.DomainCache;

import com.velledex.utilities.logging.MoboLogger;

/**
 * Bonding session categories per bucket from the Wi-Fi session counts: dead-zone sessions,
 * accelerated (boosted) sessions, sessions that were both, and the remaining sessions that were
 * not boosted. The session store's rows carry the counts in RequestCounters fields: secured and
 * unsecured sessions in wifi/mobile, boosted in cacheHit/blocked, dead zone in throttled/redirect,
 * dead zone accelerated in compressed/error (protected/unprotected each).
 */
public class GetDatTask extends AbstractChartBuilder {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(GetDatTask.class.getSimpleName());

	public final DomainCache store;
	public final String deadzoneTitle;
	public final String acceleratedTitle;
	public final String bothTitle;
	public final String notBoostedTitle;

	public GetDatTask(final DomainCache store, final String deadzoneTitle, final String acceleratedTitle,
			final String bothTitle, final String notBoostedTitle) {
		super(StatType.SESSIONS, deadzoneTitle, acceleratedTitle, bothTitle, notBoostedTitle);
		this.store = store;
		this.deadzoneTitle = deadzoneTitle;
		this.acceleratedTitle = acceleratedTitle;
		this.bothTitle = bothTitle;
		this.notBoostedTitle = notBoostedTitle;
	}

	@Override
	public ChartData build(final TimeRange range) {
		final List<ChartModel.SessionPoint> points = new ArrayList<>();
		try {
			store.open();
			for (Object o : store.getSessions(range.getStart(), range.getEnd() - 1)) {
				final RequestCounters row = (RequestCounters) o;
				final long time = row.getStartTime() == null ? 0L : row.getStartTime();
				final long deadzone = row.getThrottledCount() + row.getRedirectCount();
				final long accelerated = row.getCacheHitCount() + row.getBlockedCount();
				final long both = row.getCompressedCount() + row.getErrorCount();
				final long all = row.getWifiCount() + row.getMobileCount();
				points.add(new ChartModel.SessionPoint(deadzoneTitle, deadzone, time));
				points.add(new ChartModel.SessionPoint(acceleratedTitle, accelerated, time));
				points.add(new ChartModel.SessionPoint(bothTitle, both, time));
				points.add(new ChartModel.SessionPoint(notBoostedTitle, Math.max(0L, all - deadzone - accelerated - both), time));
			}
		} catch (final SQLException e) {
			logger.error("Error getting bond sessions", e);
		} finally {
			store.close();
		}
		return builder.buildChart(points, range.getLabel());
	}
}

/*
 * Builds the Wi-Fi sessions chart. It loads session counters from the domain cache for the range
 * and turns each one into a point labeled with a shortened network name. It then hands the points
 * and the range label to the inherited chart builder. The store is opened and closed around every
 * load.
 */
package app.feature2;

import app.core.TextUtils2;
import app.netstats.RequestCounters;
import app.stats.StatType;
import chartdata.ChartData;
import chartdata.ChartModel;
import chartdata.TimeRange;
import datasources.DomainCache;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class SessionChart extends AbstractChartBuilder {
	public static final Logger logger = 
		MoboLogger.INSTANCE.getLogger(SessionChart.class.getSimpleName());
	
	public final DomainCache store;
	public final String fallbackLabel;
	
	public SessionChart(final String fallbackLabel, final DomainCache store) {
		super(StatType.SESSIONS);
		this.store = store;
		this.fallbackLabel = fallbackLabel;
	}
	
	private List<ChartModel.SessionPoint> buildSeries(TimeRange range) {
		final List<RequestCounters> sessions = loadSessions(
			range.getStart(), range.getEnd());
		final List<ChartModel.SessionPoint> points = new ArrayList<ChartModel.SessionPoint>();
		
		for (RequestCounters req : sessions) {
			final String label = req.getLabel();
			final long time = req.getStartTime();
			
			// Each point carries the display label, the session's Wi-Fi count and its start time,
			// in the order the store returned them.
			points.add(new ChartModel.SessionPoint(formatSsid(label), 
				req.getWifiCount(), time));
		}
		
		return points;
	}

	/**
	 * On SQLException the error is logged and the initial empty list is returned, so the chart is
	 * built with no points. The close call runs in finally even when open throws.
	 */
	private List<RequestCounters> loadSessions(
		final long start, final long end
	) {
		List<RequestCounters> sessions = new ArrayList<RequestCounters>();
		try {
			store.open();
			sessions = store.getSessions(start, end);
		} catch (final SQLException e) {
			logger.error("Error getting protected wifi sessions", e);
		} finally {
			store.close();
		}
		return sessions;
	}

	@Override
	public ChartData build(final TimeRange range) {
		final List<ChartModel.SessionPoint> model = buildSeries(range);
		return builder.buildChart(model, range.getLabel());
	}
	
	/**
	 * A label that TextUtils2 reports as non-empty is passed to TextUtils2.truncate with a limit
	 * of 12; otherwise the fallback label given to the constructor is used.
	 */
	public final String formatSsid(final String ssid) {
		return TextUtils2.isNotEmpty(ssid) 
			? TextUtils2.truncate(ssid, 12) : fallbackLabel;
	}
}

package app.feature2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.netstats.ConnectionStatsView;
import app.stats.StatFilter;
import app.stats.StatType;
import chartdata.ChartData;
import chartdata.ChartModel;
import chartdata.TimeRange;
import datasource.DomainStatisticDataSource;
import datasource.TrafficTotals;

import com.velledex.utilities.logging.MoboLogger;

/**
 * Charts one request metric of the usage statistics rows (user and monthly tables) that pass a
 * filter, one series per app (stat source, {@link Mode#ALL}) or per site (referer domain,
 * {@link Mode#BY_DOMAIN}) and one bar per bucket of the range.
 */
public class BaseStatisticsDataSource {
	public static final Logger logger =
		MoboLogger.INSTANCE.getLogger(BaseStatisticsDataSource.class.getSimpleName());

	/** The row value a chart sums. */
	public enum Metric {
		/** DNS lookups (requests scanned). */
		REQUESTS,
		/** Requests blocked. */
		BLOCKED,
		/** Requests handled by the optimiser. */
		OPTIMIZE_REQUESTS,
		/** Bytes saved: from cache, by compression and on video. */
		OPTIMIZE_SAVINGS;

		public long valueOf(final ConnectionStatsView row) {
			switch (this) {
				case REQUESTS:
					return row.getDnsLookups();
				case BLOCKED:
					return row.getRequestsBlocked();
				case OPTIMIZE_REQUESTS:
					return row.getOffset();
				default:
					return row.getTotal();
			}
		}
	}

	/** What a series stands for. */
	public enum Mode {
		/** One series per app (stat source). */
		ALL,
		/** One series per site (referer domain). */
		BY_DOMAIN;

		public String keyOf(final ConnectionStatsView row) {
			return this == BY_DOMAIN ? row.getReferrerDomain() : row.getStatSource();
		}
	}

	public final StatType statType;
	public final Metric metric;
	public final Mode mode;
	public final StatFilter filter;
	/** The per-domain request statistics; the rows summed here come from {@link #sources}. */
	public final DomainStatisticDataSource statsStore;
	public final TrafficTotals[] sources;

	public BaseStatisticsDataSource(final StatType statType, final Metric metric, final Mode mode,
			final StatFilter filter, final DomainStatisticDataSource statsStore, final TrafficTotals[] sources) {
		this.statType = statType;
		this.metric = metric;
		this.mode = mode;
		this.filter = filter;
		this.statsStore = statsStore;
		this.sources = sources;
	}

	/** True when a row in [start, end) passes the filter, has a series key and a value above 0. */
	public boolean hasData(final long start, final long end) {
		for (ConnectionStatsView row : loadRows(start, end)) {
			final String key = mode.keyOf(row);
			if (key != null && !key.isEmpty() && metric.valueOf(row) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums the metric per series and bucket. {@code byDomain} must match the mode this source was
	 * made with, so that the series drawn are the ones queried.
	 */
	public ChartData generate(final TimeRange range, final boolean byDomain) {
		if (byDomain != (mode == Mode.BY_DOMAIN)) {
			throw new IllegalStateException("Chart grouping byDomain=" + byDomain + " does not match mode " + mode);
		}
		final List<ChartModel.SessionPoint> points = new ArrayList<>();
		for (ConnectionStatsView row : loadRows(range.getStart(), range.getEnd())) {
			final String key = mode.keyOf(row);
			if (key == null || key.isEmpty()) {
				continue;
			}
			points.add(new ChartModel.SessionPoint(key, metric.valueOf(row), row.getTimestampMillis()));
		}
		return new ChartModel().buildChart(points, range.getLabel());
	}

	/** The filtered rows of every source created in [start, end); a source that fails is skipped. */
	public List<ConnectionStatsView> loadRows(final long start, final long end) {
		final List<ConnectionStatsView> rows = new ArrayList<>();
		for (TrafficTotals source : sources) {
			try {
				source.open();
				for (Object o : source.findBetween(start, end - 1)) {
					final ConnectionStatsView row = (ConnectionStatsView) o;
					if (filter == null || filter.matches(row)) {
						rows.add(row);
					}
				}
			} catch (final SQLException e) {
				logger.error("Error reading {} statistics", metric, e);
			} finally {
				source.close();
			}
		}
		return rows;
	}
}

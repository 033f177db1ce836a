package app.feature2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.netstats.ConnectionStats;
import app.stats.StatType;
import chartdata.ChartData;
import chartdata.ChartModel;
import chartdata.TimeRange;
import datasource.DomainStatisticDataSource;

import com.velledex.utilities.logging.MoboLogger;

/**
 * Bytes (in plus out) of the per-domain statistics by bond mode: modes 0 and 1 share the first
 * series, mode 2 is the second and mode 3 the third.
 */
public class GetDasNetworkAuth extends AbstractChartBuilder {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(GetDasNetworkAuth.class.getSimpleName());

	public final DomainStatisticDataSource store;
	public final String mode0And1Title;
	public final String mode2Title;
	public final String mode3Title;

	public GetDasNetworkAuth(final DomainStatisticDataSource store, final String mode0And1Title,
			final String mode2Title, final String mode3Title) {
		super(StatType.BYTES, mode0And1Title, mode2Title, mode3Title);
		this.store = store;
		this.mode0And1Title = mode0And1Title;
		this.mode2Title = mode2Title;
		this.mode3Title = mode3Title;
	}

	/** The series of a bond mode; modes other than 0 to 3 are not charted (null). */
	public String titleFor(final int bondMode) {
		switch (bondMode) {
			case 0:
			case 1:
				return mode0And1Title;
			case 2:
				return mode2Title;
			case 3:
				return mode3Title;
			default:
				return null;
		}
	}

	@Override
	public ChartData build(final TimeRange range) {
		final List<ChartModel.SessionPoint> points = new ArrayList<>();
		try {
			store.open();
			for (Object o : store.findByCreateDateRange(range.getStart(), range.getEnd() - 1)) {
				final ConnectionStats row = (ConnectionStats) o;
				final String title = titleFor(row.getCarrierType());
				if (title != null) {
					points.add(new ChartModel.SessionPoint(title, row.getQueuedCount() + row.getDataTime(), row.getPingCount()));
				}
			}
		} catch (final SQLException e) {
			logger.error("Error getting bond mode bytes", e);
		} finally {
			store.close();
		}
		return builder.buildChart(points, range.getLabel());
	}
}

package app.feature2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.stats.StatType;
import chartdata.ChartData;
import chartdata.ChartModel;
import chartdata.LabelFormat;
import chartdata.TimeRange;
import datasource.TrafficTotals;

import com.velledex.utilities.logging.MoboLogger;

/**
 * Encrypted against unencrypted bytes per bucket, summed over the primary (daily) and secondary
 * (monthly) usage statistics.
 */
public class DnsReader extends AbstractChartBuilder {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(DnsReader.class.getSimpleName());

	public final String encryptedTitle;
	public final String unencryptedTitle;
	public final TrafficTotals primary;
	public final TrafficTotals secondary;

	public DnsReader(final String encryptedTitle, final String unencryptedTitle,
			final TrafficTotals primary, final TrafficTotals secondary) {
		super(StatType.BYTES, encryptedTitle, unencryptedTitle);
		this.encryptedTitle = encryptedTitle;
		this.unencryptedTitle = unencryptedTitle;
		this.primary = primary;
		this.secondary = secondary;
	}

	@Override
	public ChartData build(final TimeRange range) {
		final List<ChartModel.SessionPoint> points = new ArrayList<>();
		for (LabelFormat.Bucket bucket : range.getLabel().getBuckets()) {
			long encrypted = 0;
			long unencrypted = 0;
			for (TrafficTotals source : new TrafficTotals[] { primary, secondary }) {
				try {
					source.open();
					// Both sums take the end as inclusive, the buckets exclude it.
					encrypted += source.encryptedBytes(bucket.getStart(), bucket.getEnd() - 1, null);
					unencrypted += source.sumNonEncryptedBytes(bucket.getStart(), bucket.getEnd() - 1, null);
				} catch (final SQLException e) {
					logger.error("Error getting encrypted bytes", e);
				} finally {
					source.close();
				}
			}
			points.add(new ChartModel.SessionPoint(encryptedTitle, encrypted, bucket.getStart()));
			points.add(new ChartModel.SessionPoint(unencryptedTitle, unencrypted, bucket.getStart()));
		}
		return builder.buildChart(points, range.getLabel());
	}
}

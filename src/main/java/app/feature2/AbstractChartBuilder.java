package app.feature2;

import java.util.Arrays;

import app.stats.StatType;
import chartdata.ChartModel;

/**
 * Base of the chart builders that sum timed points into a chart through a {@link ChartModel}.
 * Builders with a fixed legend pass its titles, so each title is a series even without data.
 */
public abstract class AbstractChartBuilder implements ChartBuilder {

	public final StatType statType;
	public final ChartModel builder;

	public AbstractChartBuilder(final StatType statType, final String... seriesTitles) {
		this.statType = statType;
		this.builder = new ChartModel(Arrays.asList(seriesTitles));
	}
}

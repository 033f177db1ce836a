/*
 * Contract for objects that turn a time range into chart data.
 */
package app.feature2;

import chartdata.ChartData;
import chartdata.TimeRange;

public interface ChartBuilder {
	ChartData build(final TimeRange range);
}

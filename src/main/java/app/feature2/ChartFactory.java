/*
 * Contract for producing a chart for a feature, period and stat type, and for deciding whether
 * charts are grouped by domain.
 */
package app.feature2;

import chartdata.ChartData;
import app.core.FeatureType;
import app.stats.Period;
import app.stats.StatType;

public interface ChartFactory {
    ChartData createChart(FeatureType featureType, Period period, StatType statType);
    boolean showByDomain(Period period, StatType statType);
}

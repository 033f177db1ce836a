package aggregation;

import app.stats2.StatsRegistry;

import java.util.Map;

/**
 * Told around each intermediate aggregation pass: before it, with the raw counters about to be
 * folded in (so connection details can be refreshed first), and after it, with the registry that
 * now holds the aggregates.
 */
public interface AggregationListener {

    void onBeforeAggregate(Map counters);

    void onAfterAggregate(StatsRegistry stats);
}

package aggregation;

/**
 * A counter source the data-usage aggregator folds in on each run (the engine's data-usage
 * counters).
 */
public interface Measurable {

    /** Writes the pending counts out and returns how many counters were written. */
    int count();
}

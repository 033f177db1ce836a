/*
 * Statistic keyed by a handle id, used to pair start with end, and grouped by its URL, used to
 * bucket completed timings.
 */
package app.stats4;

public class HandleStatistic extends Statistic {
    public Long handleId;

    public HandleStatistic(Long handleId) {
        this.handleId = handleId;
    }

    public Long getHandleId() {
        return this.handleId;
    }

    @Override
    public String getStatKey() {
        return HandleStatistic.class.getName() + '-' + handleId;
    }

    @Override
    public String getCacheKey() {
        // The URL must be set before completed timings are grouped, or this throws AssertionError.
        if (getUrl() == null) {
            throw new AssertionError("Url is null for handleId: " + getHandleId());
        }
        // Class.toString adds a "class " prefix here, unlike the getName call used for the stat
        // key.
        return HandleStatistic.class + "-" + getUrl();
    }

}

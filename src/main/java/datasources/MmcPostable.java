package datasources;

import java.util.List;

/**
 * Records that are posted to the management console: those still to post, and marking them posted or attempted.
 */
public interface MmcPostable {

    int updatePostToMmcDates(List requestCounters, long timestamp);

    int updateAttemptPostToMmcDates(List requestCounters, long timestamp);

    List selectAllToPostToMmc();
}

package dataaccess;

import app.netstats.ConnectionSnapshot;
import java.util.List;

/**
 * Access points still to be posted to the management console, and marking them posted or attempted.
 */
public interface NetworkAccessPointQueries {

    int markAllPosted(List<ConnectionSnapshot> connections, long postedToMmc);

    int markAllAttempted(List<ConnectionSnapshot> connections, long attemptPostDate);

    List<ConnectionSnapshot> selectAllToPostToMmc();
}

package app.problemreport;

import java.util.Set;

/**
 * The broadcast actions (notification channels) other apps registered to be told about the app's
 * events, such as blocked traffic or a restricted SIM.
 */
public interface NotificationChannels {
    /** The registered actions; empty when none are registered. */
    Set<String> getActions();

    default Set<String> getChannels() {
        return getActions();
    }
}

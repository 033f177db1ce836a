package opc;

import java.util.List;

/**
 * The platform's log of notable engine events (network changes, blocked traffic, errors), kept
 * for the problem reports with the connection they happened on.
 */
public interface EventLog {

    void log(String event, String detail);

    /** The latest entries, oldest first. */
    List<String> getEntries();
}

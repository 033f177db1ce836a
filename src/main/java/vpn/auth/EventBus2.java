package vpn.auth;

import java.util.Map;

/**
 * The app's analytics event sink: named events with their parameters (telemetry). Events are
 * dropped while it is not enabled.
 */
public interface EventBus2 {

    boolean isEnabled();

    void logEvent(String name, Map<String, ?> params);
}

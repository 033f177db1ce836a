package app.onnet;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.Constants;

import app.core.PrefChangedEvent;

/**
 * Implemented by each on-net check that LocalServicesManager builds.
 */
public interface LocalServicesListener {
    /**
     * Schedules a check.
     *  @param connectionType the current connection type
     * @param force          ignore last check time
     * @param event          the event triggering the check
     */
    boolean scheduleCheck(ConnectionType connectionType, boolean force, Constants.VpnEvent event);

    /**
     * Called when the connection type changes.
     *
     * @param connectionType the new connection type
     * @return return true to schedule a check immediately, false otherwise
     */
    boolean onConnectionChanged(ConnectionType connectionType);

    /**
     * Returns true when the changed preference should trigger a check right away.
     */
    boolean onPreferenceChanged(PrefChangedEvent event);
}

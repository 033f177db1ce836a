package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.List;

import app.cache2.ConnectionMonitor;
import app.core.FeatureManagerApi;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.VpnController;
import app.files.io.CsvFileManagerApi;
import app.files.io.CsvHandler;

/**
 * Tracks current and previous activity, and records updates to motion.csv
 * when bond testing is enabled.
 */
public abstract class AbstractActivityMonitor implements ActivityMonitor {

    /**
     * Subclasses supply the rows and the minimum confidence.
     */
    public static final MelvinorLogger log =
            MoboLogger.INSTANCE.getLogger(AbstractActivityMonitor.class.getName());

    /**
     * Column order must match the writeRecord arguments in writeActivityCsv.
     */
    public static final String[] CSV_HEADERS = new String[]{
            "Time",
            "Activity",
            "Confidence",
            "Active_Network",
            "Lat",
            "Long"
    };

    public final CsvFileManagerApi csvFactory;
    public final PreferenceApi settings;
    public final UiHelper cacheManager;
    public final VpnController locationProvider;
    public ConnectionMonitor connectionDetails;
    /**
     * Starts as UNKNOWN with NONE network and time 0, so the first real update is always a change.
     */
    public ActivityRecord currentActivity =
            new ActivityRecord(ActivityType.UNKNOWN, 0L, 0, ConnectionType.NONE);
    public ActivityRecord previousActivity =
            new ActivityRecord(ActivityType.UNKNOWN, 0L, 0, ConnectionType.NONE);
    /**
     * Null until the first CSV row is written.
     */
    public ActivityRecord lastReported;

    public AbstractActivityMonitor(PreferenceApi settings,
                                   UiHelper cacheManager,
                                   ConnectionMonitor connectionDetails,
                                   CsvFileManagerApi csvFactory,
                                   VpnController locationProvider) {
        this.settings = settings;
        this.cacheManager = cacheManager;
        this.csvFactory = csvFactory;
        this.locationProvider = locationProvider;
        // may also be set later, after the ctor
        if (connectionDetails != null) {
            setConnectionDetailsManager(connectionDetails);
        }
    }

    /**
     * If network connection has changed, make a new entry
     */
    public static void notifyConnectionChange(AbstractActivityMonitor monitor, ConnectionType connectionType) {
        monitor.handleConnectionChange(connectionType);
    }

    @Override
    public ActivityRecord getActivity() {
        return currentActivity;
    }

    @Override
    public FeatureManagerApi getSource() {
        return new FeatureManagerApi() {
            @Override
            public List<ActivityRecord> getItems() {
                return getActivityRows();
            }
        };
    }

    /**
     * Returns the previous activity before the current one
     */
    @Override
    public ActivityRecord getPreviousActivity() {
        return previousActivity;
    }

    @Override
    public long getActivityStartTime() {
        return currentActivity.getStartTime();
    }

    @Override
    public boolean isMoving() {
        return ActivityMonitor.isMovingType(currentActivity.getActivity());
    }

    public final CsvHandler openMotionCsv() throws NotFoundException {
        // Test builds always write motion.csv; otherwise only when bond testing is on.
        if (!Preconditions2.isTestBuild() && !settings.getBoolean(PrefKey.BOND_TESTING)) {
            throw new NotFoundException("Bond testing is not enabled");
        }
        return csvFactory.getHandler("motion.csv", CSV_HEADERS);
    }

    // to avoid writing the exact same row again
    public final boolean isSameAsLast(ActivityRecord activity) {
        // Ignores startTime, so a repeat reading with a new time still counts as the same row.
        return (lastReported != null
                && activity.getActivity() == lastReported.getActivity()
                && activity.getNetwork() == lastReported.getNetwork()
                && activity.getConfidence() == lastReported.getConfidence());
    }

    public abstract List<ActivityRecord> getActivityRows();

    public final void handleConnectionChange(ConnectionType connectionType) {
        // skip the event on the Apple UI
        if (Platform.isAppleUI()) {
            return;
        }
        // verify setting in client prefs
        if (!settings.getBoolean(PrefKey.DETECT_USER_ACTIVITY)) {
            return;
        }

        // new connectionType?
        if (connectionType != currentActivity.getNetwork()) {
            // create the updated record
            ActivityRecord record = new ActivityRecord(
                    currentActivity.getActivity(),
                    System.currentTimeMillis(),
                    currentActivity.getConfidence(),
                    connectionType);

            updateActivity(record);
        } else {
            log.debug("Network change, but received the same connectionType: {}", connectionType);
        }
    }

    public void setConnectionDetailsManager(ConnectionMonitor connectionDetails) {
        // should be set only once
        Preconditions2.checkState(this.connectionDetails == null,
                "ConnectionDetailsManagerAPI already set");
        this.connectionDetails = connectionDetails;
        connectionDetails.addListener(new SimpleCallbackAPI<ConnectionType>() {
            @Override
            public void callback(ConnectionType connectionType) {
                notifyConnectionChange(AbstractActivityMonitor.this, connectionType);
            }
        });
    }

    /**
     * Return true if the update had an effect (was a change in activity w live confidence),
     * false if it had no effect (no change, or confidence was too low)
     */
    public synchronized boolean updateActivity(ActivityRecord activity) {
        // not to be called on the Apple UI
        Preconditions2.checkState(!Platform.isAppleUI(),
                "the iOS PT should handle motion/activity changes instead of the iOS UI");

        boolean wasChange = false;
        if (activity.getActivity() != currentActivity.getActivity()
                || activity.getNetwork() != currentActivity.getNetwork()) {
            // update if the confidence is good enough
            if (activity.getConfidence() >= getMinConfidence()) {
                log.warn("Activity update, new detected: was={} now={}", currentActivity, activity);
                previousActivity = currentActivity;
                currentActivity = activity;
                wasChange = true;
            } else {
                log.debug("Activity update, confidence too low: {}", activity);
            }
        } else { // no activityType change:
            log.debug("Activity update, unchanged: {} start={} confidence={} prev={}",
                    currentActivity.getActivity(),
                    currentActivity.getStartTime(),
                    currentActivity.getConfidence(),
                    previousActivity.getActivity());
        }
        // write unless the same row was just written
        if (wasChange || !isSameAsLast(activity)) {
            writeActivityCsv(activity);
        }
        return wasChange;
    }

    public final void writeActivityCsv(ActivityRecord activity) {
        try {
            CsvHandler motionCsv = openMotionCsv();

            // location
            double currentLatitude = 0;
            double currentLongitude = 0;
            try {
                // Fetches the location twice; a failure leaves both coordinates at 0.
                currentLatitude = locationProvider.getLocation().getLatitude();
                currentLongitude = locationProvider.getLocation().getLongitude();
            } catch (NotFoundException e) {
                log.warn("Activity CSV: {} unable to get current location: {}", activity,
                        e.getMessage());
            }
            motionCsv.writeRecord(
                    activity.getStartTime(),
                    activity.getActivity(),
                    activity.getConfidence(),
                    activity.getNetwork(),
                    currentLatitude,
                    currentLongitude);

            // Set only after a successful write, so a skipped write never hides the next row.
            lastReported = activity;
        } catch (NotFoundException e) {
            // bond testing not enabled: nothing is written
        }
    }
}

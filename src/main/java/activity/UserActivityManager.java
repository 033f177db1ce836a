package activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.user.activity.ActivityRecognizedIntentService;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import app.cache2.ConnectionMonitor;
import app.cache3.AbstractActivityMonitor;
import app.cache3.ActivityRecord;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.VpnController;
import app.files.io.CsvFileManagerApi;
import broadcast.BroadcastHelper;

/**
 * The user's activity (in a vehicle, on foot, still...) from Google Play activity recognition.
 * While started (activity detection enabled in the configuration and by the user, and the
 * activity-recognition permission granted) the recognition results come in through
 * ActivityRecognizedIntentService's broadcast; the most probable activity of each result updates
 * the monitor. The rows are the detections received since the start, newest last.
 */
public class UserActivityManager extends AbstractActivityMonitor {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(UserActivityManager.class.getSimpleName());

    public static final String ACTION_RESULT = "com.velledex.cacheengine.ACTIVITY_RECOGNITION_RESULT";
    public static final String EXTRA_ACTIVITIES = "activity_recognized_intent_service_extra";
    /** A detection counts when the recognizer rates it more likely than not (confidence is 0..100). */
    public static final int MIN_CONFIDENCE = 50;
    /** Rows kept for the activity report. */
    public static final int MAX_ROWS = 100;

    private final Context context;
    private final List<ActivityRecord> rows = new ArrayList<>();
    private BroadcastReceiver resultReceiver;
    private PendingIntent updatesIntent;

    public UserActivityManager(Context context, PreferenceApi prefs, UiHelper uiHelper, ConnectionMonitor connectionMonitor,
                               CsvFileManagerApi csvFileManager, VpnController gpsLocation) {
        super(prefs, uiHelper, connectionMonitor, csvFileManager, gpsLocation);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int getMinConfidence() {
        return MIN_CONFIDENCE;
    }

    @Override
    public List<ActivityRecord> getActivityRows() {
        synchronized (rows) {
            return new ArrayList<>(rows);
        }
    }

    @Override
    public synchronized void start() {
        if (resultReceiver != null) {
            return;
        }
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        if (!global.isEnableActivityDetection() || !settings.isPrefEnabled(PrefKey.DETECT_USER_ACTIVITY)) {
            LOG.debug("Activity detection off");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.checkSelfPermission(
                Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            LOG.warn("Activity detection: no activity-recognition permission");
            return;
        }
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onResult(intent);
            }
        };
        BroadcastHelper.registerReceiver(context, resultReceiver, new IntentFilter(ACTION_RESULT));
        updatesIntent = PendingIntent.getService(context, 0, new Intent(context, ActivityRecognizedIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            ActivityRecognition.getClient(context)
                    .requestActivityUpdates(global.getActivityDetectionIntervalMillis(), updatesIntent);
        } catch (RuntimeException e) {
            // Play services missing or refusing: detection stays off, results never arrive
            LOG.warn("Activity detection not started: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void stop() {
        if (resultReceiver == null) {
            return;
        }
        BroadcastHelper.unregisterReceiver(context, resultReceiver);
        resultReceiver = null;
        try {
            ActivityRecognition.getClient(context).removeActivityUpdates(updatesIntent);
        } catch (RuntimeException e) {
            LOG.warn("Activity detection not stopped: {}", e.getMessage());
        }
        updatesIntent = null;
    }

    /** Takes the most probable activity of a recognition result. */
    @SuppressWarnings("unchecked")
    void onResult(Intent intent) {
        List<DetectedActivity> activities = (List<DetectedActivity>) intent.getSerializableExtra(EXTRA_ACTIVITIES);
        if (activities == null || activities.isEmpty()) {
            return;
        }
        DetectedActivity best = activities.get(0);
        for (DetectedActivity detected : activities) {
            if (detected.getConfidence() > best.getConfidence()) {
                best = detected;
            }
        }
        ConnectionType network = connectionDetails != null
                ? connectionDetails.getConnectionType() : currentActivity.getNetwork();
        ActivityRecord record = new ActivityRecord(toActivityType(best.getType()), System.currentTimeMillis(),
                best.getConfidence(), network);
        synchronized (rows) {
            rows.add(record);
            if (rows.size() > MAX_ROWS) {
                rows.remove(0);
            }
        }
        updateActivity(record);
    }

    static ActivityType toActivityType(int detectedType) {
        switch (detectedType) {
            case DetectedActivity.IN_VEHICLE:
                return ActivityType.VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return ActivityType.BICYCLE;
            case DetectedActivity.ON_FOOT:
                return ActivityType.FOOT;
            case DetectedActivity.STILL:
                return ActivityType.STILL;
            case DetectedActivity.TILTING:
                return ActivityType.TILTING;
            case DetectedActivity.WALKING:
                return ActivityType.WALKING;
            case DetectedActivity.RUNNING:
                return ActivityType.RUNNING;
            default:
                return ActivityType.UNKNOWN;
        }
    }
}

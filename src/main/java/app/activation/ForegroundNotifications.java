package app.activation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.FeatureType;
import app.core.PreferenceApi;
import app.notification.StatusManager;

/**
 * The foreground service's notification (Foregrounder): titled with the app's notification title,
 * its text the protection status of the first feature the main screen shows, opening the app.
 */
public final class ForegroundNotifications {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ForegroundNotifications.class.getSimpleName());

    /** Fills the %%NAME%% placeholders of the status text (the UiHelper the builder was made with). */
    private static UiHelper placeholders;

    private ForegroundNotifications() {
    }

    /** The status text of the first displayed feature; null while the status is not known. */
    public static String getContentText(Context context, StatusManager statusManager) {
        if (statusManager == null || !statusManager.isReady()) {
            return null;
        }
        try {
            FeatureType feature = MoboConfigInstance.get().getGlobal().getFeatureUI().getFeatureAtPosition(0);
            String text = statusManager.getStatusText(feature, statusManager.getStatus(feature, null));
            return placeholders != null && text != null ? placeholders.formatStatusText(text) : text;
        } catch (RuntimeException e) {
            LOG.debug("FGN: no status text: {}", e.toString());
            return null;
        }
    }

    public static NotificationCompat.Builder createBuilder(Context context, int notificationId, PreferenceApi prefs,
                                                           UiHelper uiHelper, StatusManager statusManager) {
        placeholders = uiHelper;
        NotificationCompat.Builder builder = AppNotifications.newNotificationBuilder(context)
                .setContentTitle(uiHelper != null ? uiHelper.getNotificationTitle() : null)
                .setContentText(getContentText(context, statusManager))
                .setPriority(NotificationCompat.PRIORITY_LOW);
        Intent launch = AppNotifications.getLaunchIntent(context);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }
}

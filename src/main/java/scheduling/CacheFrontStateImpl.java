package scheduling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.manager.UiHelper;

import app.cache3.CacheSettings;
import app.problemreport.CacheFrontState;

/**
 * The CacheFront state kept in a preferences file of its own ("cachefront_state"): off unless it
 * was turned on, off for good once disabled; the periodic checks run until it is disabled (while it
 * is on, it handles problem reports itself). Its notifications go to the system's notification manager on the
 * "cachefront" channel, under the notification type's id.
 */
public class CacheFrontStateImpl implements CacheFrontState {
    public static final String PREFS_FILE = "cachefront_state";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_DISABLED = "disabled";
    public static final String CHANNEL_ID = "cachefront";

    private final Context context;

    public CacheFrontStateImpl(Context context, CacheSettings cacheSettings) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isEnabled() {
        SharedPreferences prefs = prefs();
        return prefs.getBoolean(KEY_ENABLED, false) && !prefs.getBoolean(KEY_DISABLED, false);
    }

    /** Turns the front end on (unless it was disabled for good). */
    public void setEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** The periodic checks run unless the front end was disabled for good. */
    @Override
    public boolean shouldCheck() {
        return !prefs().getBoolean(KEY_DISABLED, false);
    }

    @Override
    public void disable() {
        prefs().edit().putBoolean(KEY_DISABLED, true).putBoolean(KEY_ENABLED, false).apply();
    }

    @Override
    public void showNotification(UiHelper.NotificationType type, String title, String text, boolean stickyAlert,
                                 boolean repeatAlert) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "CacheFront",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                        : android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(stickyAlert)
                .setOnlyAlertOnce(!repeatAlert)
                .build();
        manager.notify(type.getNotificationId(), notification);
    }
}

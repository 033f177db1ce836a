package com.velledex.cacheengine.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.FeatureSubStatus;
import com.velledex.common.BaseStatusApi;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NotificationsConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Map;

import org.slf4j.Logger;

import app.activation.AppNotifications;
import app.cache2.ConnectionMonitor;
import app.core.PreferenceApi;

/**
 * The app's user-interface helper: posts, updates and cancels the app's notifications, shows toasts
 * and expands the app's placeholders in the texts it shows. The concrete helper of the app
 * (provided to the object graph) sets {@link #context} and supplies the app-specific texts.
 */
public abstract class UiHelper {
    public static final Logger UI_LOG = MoboLogger.INSTANCE.getLogger(UiHelper.class.getSimpleName());

    /**
     * Every notification the app posts, with its notification id and the category under which the
     * notifications configuration allows or blocks it. The reminder bases own a range of ids:
     * reminder n of a kind is posted with id base + n, up to the range's max.
     */
    public enum NotificationType {
        CACHE_SERVICE(1, NotificationsConfig.NotificationCategory.OTHER),
        REENABLE(2, NotificationsConfig.NotificationCategory.OTHER),
        UPGRADE_REQUIRED(3, NotificationsConfig.NotificationCategory.OTHER),
        UPGRADE_AVAILABLE(4, NotificationsConfig.NotificationCategory.OTHER),
        STATUS_CHANGE_UNPROTECTED(5, NotificationsConfig.NotificationCategory.OTHER),
        DNS_BLOCKED(6, NotificationsConfig.NotificationCategory.BLOCK),
        OUTSIDEPROTOCOL_AUTH_FAILURE(7, NotificationsConfig.NotificationCategory.OTHER),
        CUSTOM_DOT_INCOMPATIBLE(8, NotificationsConfig.NotificationCategory.OTHER),
        RESTRICTED_SIM(9, NotificationsConfig.NotificationCategory.OTHER),
        PERMISSION_READ_PHONE_STATE(10, NotificationsConfig.NotificationCategory.OTHER),
        ADD_SECURITY(11, NotificationsConfig.NotificationCategory.WIFI_JOIN),
        HEADS_UP_OPEN_WIFI(12, NotificationsConfig.NotificationCategory.WIFI_JOIN),
        WIFI_PRIVACY(13, NotificationsConfig.NotificationCategory.WIFI_JOIN),
        BONDING_ACTIVE(14, NotificationsConfig.NotificationCategory.OTHER),
        BONDING_FOR_SSID(15, NotificationsConfig.NotificationCategory.DEVELOPER),
        PRIMARY_CHANGED(16, NotificationsConfig.NotificationCategory.DEVELOPER),
        UNEXPECTED_SHUTDOWN(17, NotificationsConfig.NotificationCategory.DEVELOPER),
        UNEXPECTED_INITIALIZATION(18, NotificationsConfig.NotificationCategory.DEVELOPER),
        ASSERT_FAILED(19, NotificationsConfig.NotificationCategory.DEVELOPER),
        FCM_MSG(20, NotificationsConfig.NotificationCategory.OTHER),
        SURVEY_REMINDER_NOTIFICATION_BASE(1000, 1099, NotificationsConfig.NotificationCategory.OTHER),
        UPGRADE_REMINDER_NOTIFICATION_BASE(1100, 1199, NotificationsConfig.NotificationCategory.OTHER),
        GENERIC_REMINDER_NOTIFICATION_BASE(1200, 1299, NotificationsConfig.NotificationCategory.OTHER);

        private final int id;
        private final int max;
        private final NotificationsConfig.NotificationCategory category;

        NotificationType(int id, NotificationsConfig.NotificationCategory category) {
            this(id, id, category);
        }

        NotificationType(int id, int max, NotificationsConfig.NotificationCategory category) {
            this.id = id;
            this.max = max;
            this.category = category;
        }

        public int getId() {
            return id;
        }

        public int getNotificationId() {
            return id;
        }

        /** First id of the range (the base itself; reminders use the ids above it). */
        public int getBase() {
            return id;
        }

        public int getMin() {
            return id;
        }

        public int getMinId() {
            return id;
        }

        public int getMax() {
            return max;
        }

        public int getMaxId() {
            return max;
        }

        public NotificationsConfig.NotificationCategory getCategory() {
            return category;
        }

        /** The type whose id is, or whose range holds, the given notification id; null if none. */
        public static NotificationType forId(int notificationId) {
            for (NotificationType type : values()) {
                if (type.id <= notificationId && notificationId <= type.max) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Events reported to the user as an error notice. */
    public enum EventType {
        APIGEE_ERROR
    }

    /** Components that post their own category of notices, with the notification types of each. */
    public enum NotifyCategory {
        PathManager(NotificationType.BONDING_ACTIVE, NotificationType.BONDING_FOR_SSID, NotificationType.PRIMARY_CHANGED);

        private final NotificationType[] types;

        NotifyCategory(NotificationType... types) {
            this.types = types;
        }

        public NotificationType[] getTypes() {
            return types;
        }
    }

    /** Set by the concrete helper; notifications and toasts go through it. */
    protected Context context;

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Whether the notifications configuration allows the category of this type. Read from the
     * configuration as loaded, without the user's preferences.
     */
    public static boolean isNotificationEnabled(NotificationType type) {
        NotificationsConfig config = MoboConfigInstance.get().getGlobal().getNotifications(null);
        if (config == null) {
            return true;
        }
        Boolean enabledForCategory = config.getEnabledCategories().get(type.getCategory());
        return !Boolean.FALSE.equals(config.getEnabled()) && Boolean.TRUE.equals(enabledForCategory);
    }

    /** As {@link #isNotificationEnabled(NotificationType)}, for a notification id; unknown ids are allowed. */
    public static boolean isNotificationAllowed(int notificationId) {
        NotificationType type = NotificationType.forId(notificationId);
        return type == null || isNotificationEnabled(type);
    }

    /** Whether the notifications configuration, with the user's preferences applied, allows this type. */
    public static boolean isNotificationAllowed(NotificationType type, PreferenceApi preferences) {
        return MoboConfigInstance.get().getGlobal().getNotifications(preferences).isEnabledForCategory(type.getCategory());
    }

    public static boolean canShowNotification(NotificationType type, PreferenceApi preferences) {
        return isNotificationAllowed(type, preferences);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // App-specific parts, supplied by the concrete helper
    //////////////////////////////////////////////////////////////////////////////////////

    /** Values of the app's %%NAME%% placeholders (name without the percent signs). */
    public abstract Map<String, String> getPlaceholders();

    /** Expands the app's placeholders in the text. */
    public abstract String expandPlaceholders(String text);

    /** Adds the feature's status details to a status text and expands its placeholders. */
    public abstract String formatStatus(String baseStatus, boolean blockExtInfo, BaseStatusApi stats, PreferenceApi settings);

    public abstract boolean notifyStatus(NotificationType statusId, String title, String text, boolean stickyAlert, boolean repeatAlert, boolean updateOnly);

    public abstract void setNotificationHandler(ConnectionMonitor notifier);

    public abstract boolean isScreenOn();

    /** Records the screen state; true when it changed. */
    public abstract boolean setScreenOn(boolean on);

    /** Whether the unprotected notice may be shown for this sub-status. */
    public abstract boolean canShowNotification(FeatureSubStatus subStatus);

    /** Shows a prompt (title, message, cancel and ok buttons) over the given screen or context. */
    public abstract void showPrompt(Object host, String title, String message, String cancel, String ok);

    //////////////////////////////////////////////////////////////////////////////////////
    // Texts
    //////////////////////////////////////////////////////////////////////////////////////

    /** Template values for the localized texts (the placeholders). */
    public Map getTemplateValues() {
        return getPlaceholders();
    }

    public String formatText(String text) {
        return expandPlaceholders(text);
    }

    public String formatStatusText(String text) {
        return expandPlaceholders(text);
    }

    public String formatStatusText(String baseStatus, boolean blockExtInfo, BaseStatusApi stats, PreferenceApi settings) {
        return formatStatus(baseStatus, blockExtInfo, stats, settings);
    }

    /** A screen title with the app's placeholders expanded (BaseToolbarActivity.setTitle). */
    public String formatTitle(String text) {
        return expandPlaceholders(text);
    }

    public String formatMessage(String text) {
        return expandPlaceholders(text);
    }

    /** The monitor of the connection type whose changes the notices follow. */
    public void setConnectionMonitor(ConnectionMonitor monitor) {
        setNotificationHandler(monitor);
    }

    public String format(String text) {
        return expandPlaceholders(text);
    }

    public String translate(String text) {
        return expandPlaceholders(text);
    }

    public String localize(String text) {
        return expandPlaceholders(text);
    }

    public String localizeText(String text) {
        return expandPlaceholders(text);
    }

    public String resolve(String text) {
        return expandPlaceholders(text);
    }

    public String resolveText(String text) {
        return expandPlaceholders(text);
    }

    public String resolveValue(String text) {
        return expandPlaceholders(text);
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getApplicationName() {
        return getAppName();
    }

    public String getNotificationTitle() {
        return getAppName();
    }

    public String getFooterText(String connectionLabel) {
        return expandPlaceholders(connectionLabel);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Notifications
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Posts (or replaces) the notification of this type. A sticky alert can't be swiped away; a
     * repeat alert sounds again when replaced. Returns false when the type is not allowed.
     */
    public boolean postNotification(NotificationType type, String title, String text, int icon, boolean stickyAlert,
                                    boolean repeatAlert, boolean playSound, String url) {
        if (!isNotificationEnabled(type)) {
            UI_LOG.info("Notification not allowed: {}", type);
            return false;
        }
        NotificationCompat.Builder builder = AppNotifications.newNotificationBuilder(context)
                .setContentTitle(title != null ? title : getNotificationTitle())
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(stickyAlert)
                .setAutoCancel(!stickyAlert)
                .setOnlyAlertOnce(!repeatAlert);
        if (icon != 0) {
            builder.setSmallIcon(icon);
        }
        if (playSound) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        Intent intent = url != null
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, type.getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager().notify(type.getId(), builder.build());
        return true;
    }

    public void reportStatus(NotificationType type, String title, String text, boolean stickyAlert, boolean repeatAlert) {
        postNotification(type, title, text, 0, stickyAlert, repeatAlert, false, null);
    }

    public void showNotification(NotificationType type) {
        postNotification(type, null, null, 0, false, false, false, null);
    }

    public void showNotification(NotificationType type, String title, String text) {
        postNotification(type, title, text, 0, false, false, false, null);
    }

    public void showNotification(NotificationType type, String title, String text, boolean stickyAlert, boolean repeatAlert) {
        postNotification(type, title, text, 0, stickyAlert, repeatAlert, false, null);
    }

    /** A pushed message: the icon and flags come with the message (flags: 1 = sticky). */
    public void showNotification(NotificationType type, String title, String text, int icon, int flags, boolean playSound) {
        postNotification(type, title, text, icon, (flags & 1) != 0, true, playSound, null);
    }

    /** Like the five-argument form; onlyIfScreenOn skips the notice while the screen is off; url opens on tap. */
    public void showNotification(NotificationType type, String title, String text, boolean stickyAlert, boolean repeatAlert,
                                 boolean onlyIfScreenOn, String url) {
        if (onlyIfScreenOn && !isScreenOn()) {
            return;
        }
        postNotification(type, title, text, 0, stickyAlert, repeatAlert, false, url);
    }

    public void notifyUser(NotificationType type, String title, String text) {
        showNotification(type, title, text);
    }

    public void notifyWithDetails(NotificationType type, String title, String text, boolean stickyAlert, boolean repeatAlert) {
        showNotification(type, title, text, stickyAlert, repeatAlert);
    }

    public void notifyWithLink(NotificationType type, String title, String text, boolean stickyAlert, boolean repeatAlert,
                               boolean onlyIfScreenOn, String url) {
        showNotification(type, title, text, stickyAlert, repeatAlert, onlyIfScreenOn, url);
    }

    /** Re-posts the notification of this type if it is shown (its text stays). */
    public void notifyStatusChange(NotificationType type) {
        StatusBarNotification shown = findShown(type);
        if (shown != null) {
            notificationManager().notify(type.getId(), shown.getNotification());
        }
    }

    /**
     * Posts a notice for a category (under its first notification type), or with a null detail
     * clears every notification of the category.
     */
    public void notifyCategory(int category, Object detail) {
        NotifyCategory notifyCategory = NotifyCategory.values()[category];
        if (detail == null) {
            for (NotificationType type : notifyCategory.getTypes()) {
                cancelNotification(type);
            }
        } else {
            showNotification(notifyCategory.getTypes()[0], null, String.valueOf(detail));
        }
    }

    public void report(EventType type, String title, String text) {
        UI_LOG.warn("{}: {} {}", type, title, text);
        showToast(title + "\n" + text, Toast.LENGTH_LONG);
    }

    public boolean isPresent(NotificationType type) {
        return findShown(type) != null;
    }

    /** Whether notifications can be shown at all (the user has not turned them off for the app). */
    public boolean areNotificationsEnabled() {
        return notificationManager().areNotificationsEnabled();
    }

    public boolean isActive() {
        return areNotificationsEnabled();
    }

    public void cancelNotification(NotificationType type) {
        notificationManager().cancel(type.getId());
    }

    public void clearNotification(NotificationType type) {
        cancelNotification(type);
    }

    public void showToast(String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public void showMessage(String text, int duration) {
        showToast(text, duration);
    }

    public void showError(String text, int duration) {
        UI_LOG.error(text);
        showToast(text, duration);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Screen overlays (the status panel drawn over other apps), supplied by the concrete helper
    //////////////////////////////////////////////////////////////////////////////////////

    public abstract void attach(Context host);

    public abstract void updateOverlay();

    public abstract void removeOverlay();

    public abstract void updateStatusPanel();

    public abstract void removeStatusPanel();

    /** The overlay permission was just granted (SimpleWifiBoostActivity): shows the overlay. */
    public void showOverlay() {
        updateOverlay();
    }

    /** Redraws the overlay and the status panel with the current state. */
    public void refreshOverlay() {
        updateOverlay();
        updateStatusPanel();
    }

    /** A screen came to the front: the overlays are drawn over it with the current state. */
    public void handleResume(android.app.Activity activity) {
        attach(activity);
        refreshOverlay();
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected StatusBarNotification findShown(NotificationType type) {
        for (StatusBarNotification shown : notificationManager().getActiveNotifications()) {
            if (shown.getId() == type.getId()) {
                return shown;
            }
        }
        return null;
    }
}

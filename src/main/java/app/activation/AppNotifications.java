package app.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;

import client.ClientContext;
import setupwizard.AbstractSetupWizard;

/**
 * The app's notices to the user: status-bar notifications on the app's channel, toasts, alert and
 * prompt dialogs, and the intents the notices open. All static: the code that shows
 * notices often has only a Context.
 *
 * The client config (the app's screens: main screen, setup wizard, ...) is set once while the
 * application starts (CacheInitializer.initComponent); the intents that name those screens are null
 * before that.
 */
public class AppNotifications {

    static final String CHANNEL_SUFFIX = ".notifications";

    private static volatile ClientContext clientConfig;

    public static void setClientConfig(ClientContext config) {
        clientConfig = config;
    }

    private static volatile FeatureManager featureManager;

    /** The engine's feature manager, set while the application starts (CacheInitializer.initComponent). */
    public static void setFeatureManager(FeatureManager manager) {
        featureManager = manager;
    }

    public static FeatureManager getFeatureManager() {
        return featureManager;
    }

    // ------------------------------------------------------------------ notifications

    /** The app's notification channel id; the channel is created on first use (Android 8+). */
    public static String channelId(Context context) {
        String id = context.getPackageName() + CHANNEL_SUFFIX;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = notificationManager(context);
            if (nm != null && nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(new NotificationChannel(id, appLabel(context),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return id;
    }

    /** A builder on the app's channel with the app's icon; the caller sets title, text and intent. */
    public static NotificationCompat.Builder newNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context, channelId(context))
                .setSmallIcon(context.getApplicationInfo().icon);
    }

    public static NotificationCompat.Builder newBuilder(Context context) {
        return newNotificationBuilder(context);
    }

    public static NotificationCompat.Builder instance(Context context) {
        return newNotificationBuilder(context);
    }

    /**
     * Posts a notification of the given type (its id is the notification id). flags: 1 keeps it on
     * screen (not swiped away); playSound adds the default sound; a zero icon keeps the app icon.
     * Tapping it opens the app.
     */
    public static void showNotification(Context context, UiHelper.NotificationType type, String title,
                                        String text, int flags, boolean playSound, int icon) {
        NotificationCompat.Builder builder = newNotificationBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing((flags & 1) != 0)
                .setAutoCancel((flags & 1) == 0);
        if (icon != 0) {
            builder.setSmallIcon(icon);
        }
        if (playSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        Intent launch = getLaunchIntent(context);
        if (launch != null) {
            builder.setContentIntent(broadcast.BroadcastHelper.createActivityPendingIntent(context,
                    type.getId(), launch, android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager nm = notificationManager(context);
        if (nm != null) {
            nm.notify(type.getId(), builder.build());
        }
    }

    /** Whether a notification with this id is on screen. */
    public static boolean isShown(Context context, int notificationId) {
        NotificationManager nm = notificationManager(context);
        if (nm == null) {
            return false;
        }
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == notificationId) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotificationActive(Context context, int notificationId) {
        return isShown(context, notificationId);
    }

    // ------------------------------------------------------------------ intents

    /** Opens the app's main screen. */
    public static Intent getLaunchIntent(Context context) {
        ClientContext config = clientConfig;
        if (config != null && config.getMainActivityClass() != null) {
            return new Intent(context, config.getMainActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Opens the setup wizard; null before the client config is set. */
    public static Intent getWizardIntent(Context context) {
        ClientContext config = clientConfig;
        if (config == null || config.getSetupWizardActivity() == null) {
            return null;
        }
        return new Intent(context, config.getSetupWizardActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Where the user goes once the permissions are handled: back to the main screen, unless the
     * permission screen was itself started from there or the setup wizard, not yet completed, asked
     * (it goes on to its next step by itself): then finishing it is enough (null).
     */
    public static Intent getFollowUpIntent(Activity activity) {
        Intent launch = getLaunchIntent(activity);
        FeatureManager features = featureManager;
        if (launch == null || activity.getCallingActivity() != null
                || (features != null && !AbstractSetupWizard.isWizardCompleted2(features.settings))) {
            return null;
        }
        return launch;
    }

    // ------------------------------------------------------------------ resources and texts

    /** The drawable of the given name in the app's resources, or 0. */
    public static int getDrawableResId(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int resolveImageResource(Context context, String name) {
        return getDrawableResId(context, name);
    }

    /** The text with the app's placeholders expanded. */
    public static String resolveText(String text, UiHelper helper) {
        if (text == null || helper == null) {
            return text;
        }
        return helper.expandPlaceholders(text);
    }

    /** The text with placeholders expanded and its HTML links made clickable-ready. */
    public static CharSequence formatLinks(String text, UiHelper helper) {
        String expanded = resolveText(text, helper);
        return expanded == null ? null : Html.fromHtml(expanded, Html.FROM_HTML_MODE_LEGACY);
    }

    // ------------------------------------------------------------------ toasts and dialogs

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /** A dialog with one button; null when the activity is going away. */
    public static Dialog showDialog(Context context, String title, String message, int buttonTextId,
                                    boolean cancelable) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonTextId, null)
                .create();
        dialog.show();
        return dialog;
    }

    public static Dialog showAlert(Activity activity, String title, String message, int buttonTextId,
                                   boolean cancelable) {
        return showDialog(activity, title, message, buttonTextId, cancelable);
    }

    /** A yes/no prompt; the listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static Dialog showPromptDialog(Activity activity, UiHelper helper, String title, String message,
                                          String okText, String cancelText,
                                          DialogInterface.OnClickListener listener) {
        if (activity.isFinishing()) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(resolveText(title, helper))
                .setMessage(resolveText(message, helper))
                .setCancelable(false)
                .setPositiveButton(resolveText(okText, helper), listener)
                .setNegativeButton(resolveText(cancelText, helper), listener)
                .create();
        dialog.show();
        return dialog;
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String appLabel(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : context.getPackageName();
    }
}

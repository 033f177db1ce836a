/*
 * Broadcasts an app notification through Android Intents: send builds an intent whose action is
 * the given string, attaches the app's domain, name and package as extras, hands it to
 * BroadcastHelper with the stored context, and logs it at warn level.
 */
package app.notify;

import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import broadcast.BroadcastHelper;

public class NotificationSender implements fenranix.NotificationSender {

    public static final Logger log = MoboLogger.INSTANCE
            .getLogger(NotificationSender.class.getSimpleName());

    public final Context context;

    public NotificationSender(Context context) {
        this.context = context;
    }


    @Override
    public void send(String PACKAGE, AppIdentity packageInfo) {

        /* Send notification about the app */
        Intent blockedPermissionIntent = new Intent(PACKAGE);
        // notification_reason is always the int 0 here; packageInfo must be non-null, or getDomain
        // throws.
        blockedPermissionIntent.putExtra(
                "notification_reason",
                0).
                putExtra("domain", packageInfo.getDomain()).
                putExtra("app", packageInfo.getAppName()).
                putExtra("package", packageInfo.getPackageName());
        BroadcastHelper.send(context, blockedPermissionIntent);
        log.warn("Sent notification to " + PACKAGE + " notification=" + packageInfo.toString());

    }
}

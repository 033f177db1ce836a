package broadcast;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Broadcasts, receivers and PendingIntents the way the current platform wants them:
 * <ul>
 * <li>broadcasts the app sends to itself carry the app's package, since Android 8 delivers implicit
 * broadcasts to no receiver declared in a manifest;</li>
 * <li>receivers registered at run time say whether other apps (and the system) may reach them
 * (required from Android 14): {@code exported} true for system and other-app broadcasts, otherwise
 * only the app's own broadcasts arrive;</li>
 * <li>PendingIntents are immutable unless the caller asks for FLAG_MUTABLE (required from Android 12).</li>
 * </ul>
 * Unregistering a receiver that is not registered (or null) is ignored.
 */
public final class BroadcastHelper {

    private BroadcastHelper() {
    }

    /** The mutability flag every PendingIntent made here carries. */
    public static int getExtraFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    static int pendingFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (flags & PendingIntent.FLAG_MUTABLE) != 0) {
            return flags;
        }
        return flags | getExtraFlags();
    }

    // ---------------------------------------------------------------- sending

    public static void sendBroadcast(Context context, Intent intent) {
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    public static void send(Context context, Intent intent) {
        sendBroadcast(context, intent);
    }

    public static ComponentName startService(Context context, Intent intent) {
        return context.startService(intent);
    }

    // ---------------------------------------------------------------- receivers

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                          boolean exported) {
        return ContextCompat.registerReceiver(context, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A receiver of the app's own broadcasts. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, false);
    }

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                                boolean exported) {
        return registerReceiver(context, receiver, filter, exported);
    }

    public static Intent registerReceiver2(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                           boolean exported) {
        return registerReceiver(context, receiver, filter, exported);
    }

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        return registerReceiver(context, receiver, filter, exported);
    }

    /** @return true if the receiver was registered and is now unregistered */
    public static boolean unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null) {
            return false;
        }
        try {
            context.unregisterReceiver(receiver);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean unregisterReceiver2(Context context, BroadcastReceiver receiver) {
        return unregisterReceiver(context, receiver);
    }

    public static boolean unregister(Context context, BroadcastReceiver receiver) {
        return unregisterReceiver(context, receiver);
    }

    // ---------------------------------------------------------------- PendingIntents

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags(flags));
    }

    public static PendingIntent getPendingBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return getBroadcast(context, requestCode, intent, flags);
    }

    /** A broadcast of the app's own intent, replacing an earlier one of the same intent. */
    public static PendingIntent createPendingBroadcast(Context context, Intent intent) {
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(context.getPackageName());
        }
        return getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return createPendingIntent(context, requestCode, intent, flags);
    }

    /** An activity, service or broadcast PendingIntent, by what the intent resolves to in the app. */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            return createActivityPendingIntent(context, requestCode, intent, flags);
        }
        if (context.getPackageManager().resolveService(intent, 0) != null) {
            return getPendingService(context, requestCode, intent, flags);
        }
        return getBroadcast(context, requestCode, intent, flags);
    }

    public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, pendingFlags(flags));
    }

    public static PendingIntent getPendingActivity(Context context, Intent intent, int flags) {
        return createActivityPendingIntent(context, 0, intent, flags);
    }

    public static PendingIntent getPendingService(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, pendingFlags(flags));
    }
}

package controller;

import android.content.Context;
import android.content.Intent;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.Set;

import app.problemreport.NotificationChannels;
import broadcast.BroadcastHelper;

/**
 * Broadcasts the permission notice to every action of the event notification registry, with
 * notification reason 2 (0 is a blocked app, 1 a restricted SIM) and the permission's name.
 */
public class PermissionNeededNotifierImpl implements PermissionNeededNotifier {
    public static final int REASON_PERMISSION_NEEDED = 2;
    public static final String EXTRA_REASON = "notification_reason";
    public static final String EXTRA_PERMISSION = "permission";
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(PermissionNeededNotifierImpl.class.getSimpleName());

    private final Context context;
    private final NotificationChannels registry;

    public PermissionNeededNotifierImpl(Context context, NotificationChannels registry) {
        this.context = context;
        this.registry = registry;
    }

    @Override
    public boolean notifyPermissionNeeded(String permission) {
        Set<String> actions = registry.getActions();
        if (actions.isEmpty()) {
            return false;
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REASON, REASON_PERMISSION_NEEDED).putExtra(EXTRA_PERMISSION, permission);
        for (String action : actions) {
            intent.setAction(action);
            BroadcastHelper.sendBroadcast(context, intent);
            LOG.warn("Sent permission-needed notification to {}: {}", action, permission);
        }
        return true;
    }
}

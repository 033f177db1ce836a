package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;

/**
 * Hands the cache service's broadcasts to a {@link CommandListener}: its state changes
 * ({@value #ACTION_STATE_CHANGE}, the new {@link CacheService2.ServiceState2} under {@value #EXTRA_STATE},
 * sent by the pause manager's onServiceStateChanged) and the commands sent to the service
 * ({@value #ACTION_COMMAND}: the command under {@value #EXTRA_COMMAND}, its int argument under
 * {@value #EXTRA_INT}, its text under {@value #EXTRA_STRING}). The owner registers it with
 * {@link #filter} (BroadcastHelper.registerReceiver) and may add actions to the filter; a subclass
 * handles those itself and passes the rest to super.onReceive.
 */
public class CacheStateReceiver extends BroadcastReceiver {
    public static final String ACTION_STATE_CHANGE = "com.velledex.cacheengine.STATE_CHANGE";
    public static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";
    public static final String EXTRA_STATE = "com.velledex.cacheengine.state";
    public static final String EXTRA_COMMAND = "com.velledex.cacheengine.command";
    public static final String EXTRA_INT = "com.velledex.cacheengine.int";
    public static final String EXTRA_STRING = "com.velledex.cacheengine.string";

    public final CommandListener listener;
    public final IntentFilter filter;

    public CacheStateReceiver(CommandListener listener) {
        this.listener = listener;
        this.filter = new IntentFilter(ACTION_STATE_CHANGE);
        this.filter.addAction(ACTION_COMMAND);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_STATE_CHANGE.equals(action)) {
            Serializable state = intent.getSerializableExtra(EXTRA_STATE);
            if (state instanceof CacheService2.ServiceState2) {
                listener.onStateChanged(context, (CacheService2.ServiceState2) state);
            }
        } else if (ACTION_COMMAND.equals(action)) {
            listener.onCommand(context, intent.getIntExtra(EXTRA_COMMAND, -1), intent.getIntExtra(EXTRA_INT, 0),
                    intent.getStringExtra(EXTRA_STRING));
        }
    }
}

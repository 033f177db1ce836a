package controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velledex.utilities.SimpleCallbackAPI;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * Follows the system's connectivity broadcasts: while registered, each change of the network is
 * handed to the listeners with the broadcast's intent. The receiver is exposed so that a screen
 * that registered it elsewhere can unregister it.
 */
public class ConnectivityMonitor {
    private final Context context;
    private final CopyOnWriteArrayList<SimpleCallbackAPI<Intent>> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (SimpleCallbackAPI<Intent> listener : listeners) {
                listener.callback(intent);
            }
        }
    };

    @Inject
    public ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public void addListener(SimpleCallbackAPI<Intent> listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(SimpleCallbackAPI<Intent> listener) {
        listeners.remove(listener);
    }

    /** Starts receiving the connectivity broadcasts; a second call does nothing. */
    @SuppressWarnings("deprecation")
    public synchronized void register() {
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            registered = false;
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already unregistered by its other user
            }
        }
    }

    public synchronized boolean isRegistered() {
        return registered;
    }
}

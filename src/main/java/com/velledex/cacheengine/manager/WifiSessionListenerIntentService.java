package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import broadcast.BroadcastHelper;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.utilities.Constants;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Waits for the next Wi-Fi session. The secure Wi-Fi heads-up prompt starts it when the prompt is
 * dismissed because the device left Wi-Fi (SecureWifiHeadsUpNotificationBroadcastReceiver.dismissPrompt):
 * the service registers a connectivity listener, and when the device is on Wi-Fi again the secure
 * Wi-Fi check (SecureWifiIntentService) runs once for the new network as a connection change.
 */
public class WifiSessionListenerIntentService extends IntentService {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(WifiSessionListenerIntentService.class.getSimpleName());

    /** The listener waiting for the next Wi-Fi session; null while none waits. */
    static BroadcastReceiver sessionReceiver;

    public WifiSessionListenerIntentService() {
        super(WifiSessionListenerIntentService.class.getSimpleName());
    }

    public static void start(Context context) {
        BroadcastHelper.startService(context, new Intent(context, WifiSessionListenerIntentService.class));
    }

    @Override
    public void onHandleIntent(Intent intent) {
        listen(getApplicationContext());
    }

    /** Registers the listener for the next Wi-Fi session unless one already waits. */
    static synchronized void listen(final Context appContext) {
        if (sessionReceiver != null) {
            LOG.debug("Wi-Fi session listener already waiting");
            return;
        }
        sessionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isOnWifi(appContext) && stopListening(appContext, this)) {
                    LOG.warn("New Wi-Fi session: checking the network's security");
                    BroadcastHelper.startService(appContext, new Intent(appContext, SecureWifiIntentService.class)
                            .putExtra("extraInfo", Constants.VpnEvent.CONNECTION_CHANGE.ordinal()));
                }
            }
        };
        BroadcastHelper.registerReceiver(appContext, sessionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), true);
        LOG.debug("Waiting for the next Wi-Fi session");
    }

    /** Unregisters the listener; false when it was no longer the waiting one. */
    static synchronized boolean stopListening(Context appContext, BroadcastReceiver receiver) {
        if (sessionReceiver != receiver) {
            return false;
        }
        sessionReceiver = null;
        BroadcastHelper.unregisterReceiver(appContext, receiver);
        return true;
    }

    static boolean isOnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

/*
 * Receives the Secure Wi-Fi heads-up action. It injects its dependencies first, then logs the
 * action. Any action other than the heads-up one is logged as an error, and the matching action
 * needs no further work.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.utilities.logging.MoboLogger;

import client.ClientContext;

import app.core.PreferenceApi;

import org.slf4j.Logger;

import javax.inject.Inject;

public class SecureWifiRpsNotificationBroadcastReceiver extends BroadcastReceiver  {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SecureWifiRpsNotificationBroadcastReceiver.class.getSimpleName());

    @Inject
    public PreferenceApi rpsManager;
    @Inject
    public ClientContext rpsStore;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppComponent appComponent = (AppComponent) ComponentProvider.INSTANCE.from(context.getApplicationContext()).getComponent();
        // Injection happens on every broadcast, because the receiver instance is created by the
        // platform and has no injected fields until this call.
        appComponent.injectReceiver(this);

        String action = intent.getAction();
        LOG.warn("onReceive: {}", action);

        // The comparison ignores case.
        if (!action.equalsIgnoreCase("com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION")) {
            LOG.error("received unknown action: {}", action);
        }
    }
}

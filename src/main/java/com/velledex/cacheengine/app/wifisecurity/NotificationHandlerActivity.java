package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Target of the secure Wi-Fi notifications' taps and actions: it passes the broadcast the
 * notification carries (extra SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION, handled by the heads-up
 * receiver) on and closes at once, without showing anything.
 */
public class NotificationHandlerActivity extends Activity {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(NotificationHandlerActivity.class.getSimpleName());

    public static final String EXTRA_ACTION = "com.velledex.cacheengine.SECURE_WIFI_HEADSUP_NOTIFICATION_ACTION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent action = intent == null ? null : (Intent) intent.getParcelableExtra(EXTRA_ACTION);
        if (action != null) {
            LOG.warn("notification action {} (flow {})", action.getAction(), intent.getStringExtra("analytics_flow_tag"));
            sendBroadcast(action);
        }
        finish();
    }
}

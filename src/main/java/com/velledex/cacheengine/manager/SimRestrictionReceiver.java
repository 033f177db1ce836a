/*
 * Reacts to a restricted SIM by setting PAUSED_DISALLOWED_SIM, optionally notifying the user, and
 * broadcasting one intent to each configured action. The preference acts as a latch: the first
 * detection does all the work, later detections only log, and onSimRestrictionCleared re-arms it
 * by setting the preference back to false. The notification needs a SIM restriction config with a
 * non-empty title and body, but the broadcasts do not depend on it.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.problemreport.NotificationChannels;
import problemreport.SimRestrictionListener;

import app.core.PrefKey;
import app.core.PreferenceApi;

import broadcast.BroadcastHelper;

/**
 * SimRestrictionReceiver awaits any notification of a SIM being restricted.
 * The receiver allows apps to detect a restricted SIM/carrier so that they can display an alert, etc.
 * If a restricted SIM/carrier is detected, then the client is paused and the network operator, carrier name
 * and notification reason are broadcast.
 */
public class SimRestrictionReceiver implements SimRestrictionListener {

    /**
     * Named by the class's simple name.
     */
    public static final org.slf4j.Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimRestrictionReceiver.class.getSimpleName());

    public final Context context;
    public final PreferenceApi settings;
    public final NotificationChannels notificationActions;
    public final UiHelper notifier;

    public SimRestrictionReceiver(Context context, PreferenceApi preferenceApi, NotificationChannels notificationActions, UiHelper notifier) {
        this.context = context;
        this.settings = preferenceApi;
        this.notificationActions = notificationActions;
        this.notifier = notifier;
    }

    @Override
    public void onSimRestrictionCleared() {
        // Clearing the flag lets the next detection notify and broadcast again.
        settings.putBoolean(PrefKey.PAUSED_DISALLOWED_SIM, false);
    }

    @Override
    public void onRestrictedSimDetected(String networkIso,String carrierName) {

        if (!settings.getBoolean(PrefKey.PAUSED_DISALLOWED_SIM)) {
            settings.putBoolean(PrefKey.PAUSED_DISALLOWED_SIM, true);
            SimRestrictionConfig simRestrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
            // With a missing config, or an empty title or body, no notification is shown, but the
            // preference is still set and the broadcasts still go out.
            if (simRestrictionConfig != null && !StringUtils.isEmpty(simRestrictionConfig.getUserNotificationTitle()) && !StringUtils.isEmpty(simRestrictionConfig.getUserNotificationBody())) {
                notifier.showNotification(UiHelper.NotificationType.RESTRICTED_SIM, simRestrictionConfig.getUserNotificationTitle(), simRestrictionConfig.getUserNotificationBody(), true, true);
            }

            // A single intent with notification_reason 1, the network ISO and the carrier name is
            // reused, and only its action is changed for each broadcast.
            Intent intent = new Intent();
            intent.putExtra("notification_reason", 1)
                    .putExtra("network_operator", networkIso).putExtra("carrier_name", carrierName);

            // With no actions configured, nothing is broadcast, yet the latch stays set until it
            // is cleared.
            for (String action : notificationActions.getActions()) {
                intent.setAction(action);
                BroadcastHelper.sendBroadcast(this.context, intent);
                LOGGER.warn("Sent notification to " + action + " restricted SIM/CarrierName: " + networkIso + ", " + carrierName);
            }
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Skipping notification for restricted SIM, already sent " + networkIso + ", " + carrierName);
        }
    }
}

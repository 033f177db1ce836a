package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.ActivationEmailConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.activation.AppNotifications;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Sends the activation email the configuration asks for once setup is complete (recipients,
 * copies, subject and body from ActivationEmailConfig, placeholders such as the device's ids
 * expanded): the user's mail app opens with it. ACTIVATION_EMAIL_SENT is set once the mail app was
 * opened, so the main screen asks only once.
 */
public class ActivationEmailHelper {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ActivationEmailHelper.class.getSimpleName());

    private final PreferenceApi prefs;
    private final Activity activity;

    public ActivationEmailHelper(PreferenceApi prefs, Activity activity) {
        this.prefs = prefs;
        this.activity = activity;
    }

    public Intent buildEmailIntent() {
        ActivationEmailConfig config = MoboConfigInstance.get().getGlobal().getActivationEmailConfig();
        UiHelper uiHelper = ((CacheComponent) ComponentProvider.INSTANCE.get(activity.getApplicationContext())
                .getComponent()).getNotifications();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, config.getRecipients());
        if (config.getCcs() != null) {
            intent.putExtra(Intent.EXTRA_CC, config.getCcs());
        }
        if (config.getBccs() != null) {
            intent.putExtra(Intent.EXTRA_BCC, config.getBccs());
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, AppNotifications.resolveText(config.getSubject(), uiHelper));
        intent.putExtra(Intent.EXTRA_TEXT, AppNotifications.resolveText(config.getBody(), uiHelper));
        return intent;
    }

    public void sendActivationEmail() {
        try {
            activity.startActivity(buildEmailIntent());
            prefs.putBoolean(PrefKey.ACTIVATION_EMAIL_SENT, true);
            LOGGER.warn("WIZ: activation email handed to the mail app");
        } catch (ActivityNotFoundException e) {
            LOGGER.error("WIZ: no mail app for the activation email", e);
        }
    }
}

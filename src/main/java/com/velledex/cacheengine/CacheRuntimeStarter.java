package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;

import com.velledex.cacheengine.app.main.base.BaseActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.cache3.HttpResponse;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The app-wide state of a user's problem report (or CCPA request) being sent: whether the screen
 * sends a problem report or a CCPA request, the result still pending from a send handed to the
 * background, and the dialogs that tell the user the outcome. A background send records its result
 * in LAST_PR_RESULT; the next screen that resumes shows it.
 */
public enum CacheRuntimeStarter {
    INSTANCE;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheRuntimeStarter.class.getSimpleName());

    /** True for a problem report, false for a CCPA request (texts differ). */
    public volatile boolean problemReportMode = true;

    private volatile HttpResponse pendingResult;

    public void setPendingResult(HttpResponse pendingResult) {
        this.pendingResult = pendingResult;
    }

    /** Shows the outcome of a send (reportResult is the same for callers outside the report screen). */
    public void reportResult(Activity activity, HttpResponse result, String errorText) {
        showSendResult(activity, result, errorText);
    }

    /**
     * Tells the user how the send went: done, handed to the background (the result follows when
     * it is known), or failed with the error text.
     */
    public void showSendResult(Activity activity, HttpResponse result, String errorText) {
        if (!BaseActivity.canContinueActivity(activity)) {
            return;
        }
        String title = null;
        String message;
        String button = LocalizedTextConfig.get(CustomizableStrings.promptButtonOK);
        if (result == HttpResponse.SUCCESS) {
            title = LocalizedTextConfig.get(CustomizableStrings.prSendSuccessTitle);
            message = LocalizedTextConfig.get(problemReportMode ? CustomizableStrings.prSendSuccessMessage
                    : CustomizableStrings.ccpaSendSuccessMessage);
        } else if (result == HttpResponse.ASYNC || result == HttpResponse.INPROGRESS) {
            title = LocalizedTextConfig.get(CustomizableStrings.prBackgroundSendTitle);
            message = LocalizedTextConfig.get(problemReportMode ? CustomizableStrings.prBackgroundSendMessage
                    : CustomizableStrings.ccpaBackgroundSendMessage);
            button = LocalizedTextConfig.get(CustomizableStrings.prBackgroundSendButton);
        } else if (problemReportMode) {
            message = formatFailure(LocalizedTextConfig.get(CustomizableStrings.prSendFailureMessageTemplate), errorText);
        } else {
            message = LocalizedTextConfig.get(CustomizableStrings.ccpaSendFailureMessage);
        }
        LOGGER.warn("PR: send result {} ({})", result, errorText);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(button, (dialog, which) -> dialog.dismiss());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static String formatFailure(String template, String errorText) {
        String error = errorText == null ? "" : errorText;
        if (template == null) {
            return error;
        }
        return template.contains("%s") ? String.format(template, error) : template + " " + error;
    }

    /**
     * A screen resumed: when a background send was pending and its result has been recorded since,
     * the result is shown now and no longer pending.
     */
    public void onActivityResumed(Activity activity, PreferenceApi prefs) {
        if (pendingResult != HttpResponse.INPROGRESS) {
            return;
        }
        String last = prefs.getString(PrefKey.LAST_PR_RESULT);
        HttpResponse result;
        try {
            result = HttpResponse.valueOf(last);
        } catch (RuntimeException e) {
            return;
        }
        if (result == HttpResponse.SUCCESS || result == HttpResponse.FAILURE) {
            pendingResult = null;
            showSendResult(activity, result, null);
        }
    }

    /**
     * The settings screen's name for the same step when it resumes (app/settings2/SettingsFragment):
     * a pending background send whose result has arrived is shown there too.
     */
    public void start(Activity activity, PreferenceApi prefs) {
        onActivityResumed(activity, prefs);
    }
}

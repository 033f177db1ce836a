/*
 * Handles the unsubscribe button for one license. The shared purchaseInProgress flag on the
 * settings screen makes only the first tap act. That tap logs an analytics event, closes the
 * dialog, and schedules the unsubscribe work to run right away.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.View;

import app.core.TaskScheduler;

import app.notifications.ProductLicense;

public class SecureWifiSettings$UnsubscribeClickListener implements View.OnClickListener {

    public final SecureWifiSettings settingsScreen;
    public final ProductLicense license;
    public final AlertDialog dialog;

    public SecureWifiSettings$UnsubscribeClickListener(SecureWifiSettings activity, ProductLicense license, AlertDialog dialog) {
        this.settingsScreen = activity;
        this.license = license;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Later taps do nothing while the flag is true; it is not reset here.
        if (!this.settingsScreen.purchaseInProgress) {
            SecureWifiSettings.LOG.warn("unsubscribe button clicked by user for license {}", this.license);
            this.settingsScreen.purchaseInProgress = true;
            this.settingsScreen.analyticsLogger.onTimedEvent("SecureWifiSettings", "3.5 - SWF Screen, clicked unsubscribe " + this.license.getLocalizedLicenseName() + "-" + this.settingsScreen.analyticsFlowTag, null, -1L);
            this.dialog.dismiss();
            // The unsubscribe runs as a scheduled task rather than inside the click handler.
            TaskScheduler.INSTANCE.scheduleNow(new SecureWifiSettings$UnsubscribeRunnable(this));
            SecureWifiSettings.hasSubscriptionFlag(this.settingsScreen);
        }
    }
}

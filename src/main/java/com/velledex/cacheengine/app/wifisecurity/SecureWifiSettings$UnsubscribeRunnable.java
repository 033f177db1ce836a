/*
 * Task scheduled by the unsubscribe click handler. It runs the screen's pre-unsubscribe step and
 * then asks the license manager to unsubscribe the chosen license, passing the screen as the
 * second argument.
 */
package com.velledex.cacheengine.app.wifisecurity;

public class SecureWifiSettings$UnsubscribeRunnable implements Runnable {

    public final SecureWifiSettings$UnsubscribeClickListener listener;

    public SecureWifiSettings$UnsubscribeRunnable(SecureWifiSettings$UnsubscribeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        SecureWifiSettings.beforeUnsubscribe(this.listener.settingsScreen, this.listener.license);
        this.listener.settingsScreen.licenseManager.unsubscribe(this.listener.license, this.listener.settingsScreen);
    }
}

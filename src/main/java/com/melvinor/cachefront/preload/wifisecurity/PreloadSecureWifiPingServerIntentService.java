/*
 * Service variant that sets the license update flag on each handled intent, then hands the intent
 * to the parent handler, and does nothing with the license result.
 */
package com.melvinor.cachefront.preload.wifisecurity;

import android.content.Intent;

import core.engine.product.manager.license.LicenseResult;

public class PreloadSecureWifiPingServerIntentService extends PreloadSecureWifiIntentService
{
    @Override
    public void onHandleIntent(Intent intent) {
        this.updateLicenses = true;
        super.onHandleIntent(intent);
    }

    /**
     * Left empty, so a license result delivered to this service triggers no further work.
     */
    @Override
    public void onHandleIntent(LicenseResult licenseResult, Intent intent) {
    }
}

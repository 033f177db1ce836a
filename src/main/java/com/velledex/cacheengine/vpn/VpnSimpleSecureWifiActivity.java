/*
 * VPN variant of the secure Wi-Fi screen: after the base onResume, VpnUtils.onActivityResume runs
 * with the inherited prefs, restrictions and client context, and settings opens
 * VpnSettingsActivity.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;

public class VpnSimpleSecureWifiActivity extends SimpleSecureWifiActivity {

    @Override
    public void onResume() {
        super.onResume();
        VpnUtils.onActivityResume(this, moboSharedPrefs, platformRestrictions, clientContext);
    }

    @Override
    public void startSettingsActivity() {
        Intent settingsIntent = new Intent(this, VpnSettingsActivity.class);
        startActivity(settingsIntent);
    }

}

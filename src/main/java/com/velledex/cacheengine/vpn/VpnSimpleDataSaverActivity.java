/*
 * VPN variant of the data saver screen: each resume runs the base logic and then
 * VpnUtils.onActivityResume, settings opens VpnSettingsActivity, and its cache front is
 * VpnCacheFrontActivity.
 */
package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;

public class VpnSimpleDataSaverActivity extends SimpleDataSaverActivity {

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

    @Override
    public Class<?> getCacheFrontActivity() {
        return VpnCacheFrontActivity.class;
    }
}

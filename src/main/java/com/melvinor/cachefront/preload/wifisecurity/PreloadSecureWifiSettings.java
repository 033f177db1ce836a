/*
 * Launcher activity for the preload build that takes the user straight on to the Wi-Fi settings
 * screen. onCreate injects the WifiSettingsHelper and uses it to disable the launcher icon.
 * onResume then starts the settings activity that WifiSettingsHelper names and finishes, so this
 * activity never shows its own UI.
 */
package com.melvinor.cachefront.preload.wifisecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvinor.cachefront.preload.PreloadServiceManager;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import core.engine.product.settings.WifiSettingsHelper;
import core.inject.app.component.AppComponent;

import javax.inject.Inject;

import org.slf4j.Logger;

public class PreloadSecureWifiSettings extends Activity
{
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PreloadSecureWifiSettings.class.getName());

    @Inject public WifiSettingsHelper wifiSettingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectPreloadSecureWifiSettings(this);

        // Must come after the injection above, because it passes the injected wifiSettingsHelper.
        PreloadServiceManager.disableLauncherIcon(wifiSettingsHelper, this, LOGGER);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so each time this activity comes forward it forwards to the
        // settings screen. finish() then removes it, so going back does not land here.
        Intent i = new Intent(this, WifiSettingsHelper.getSettingsActivityClass());
        startActivity(i);
        finish();
        super.onResume();
    }
}

/*
 * Entry activity for this flavor that goes straight on to the Wi-Fi settings screen. In onCreate
 * it injects its WifiSettingsHelper, starts the settings activity that WifiSettingsHelper names
 * and finishes, so it shows nothing itself. It passes the show_user_messaging_dialog flag on only
 * when the incoming intent has it set to true.
 */
package com.melvinor.sprint.securewifi.wifisecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.MelvinorContextRegistry;

import core.engine.product.settings.WifiSettingsHelper;
import core.inject.app.component.AppComponent;

import javax.inject.Inject;

public class PreloadSecureWifiSettings extends Activity
{
    @Inject public WifiSettingsHelper wifiSettingsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectSprintSecureWifiSettings(this);
        Intent intent = getIntent();
        Intent i = new Intent(this, WifiSettingsHelper.getSettingsActivityClass());
        // An absent extra reads as false, so the flag is copied only when the caller set it to
        // true.
        if ( intent.getBooleanExtra("show_user_messaging_dialog", false) ) {
            i.putExtra("show_user_messaging_dialog", true);
        }
        startActivity(i);
        // Finishing right after the forward keeps this activity out of the back stack.
        finish();
    }
}

/*
 * Saves the text from the edit dialog under the listener's key, logs it, and tells the settings
 * screen about the change with a "KEY:value" string. For example, key K with text abc sends
 * "K:abc".
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;
import android.widget.EditText;

public class SecureWifiSettings$SaveValueClickListener implements DialogInterface.OnClickListener {
    public final SecureWifiSettings$EditPreferenceClickListener listener;
    public final EditText input;

    public SecureWifiSettings$SaveValueClickListener(SecureWifiSettings$EditPreferenceClickListener listener, EditText input) {
        this.listener = listener;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String newValue = input.getText().toString();
        SecureWifiSettings.LOG.warn("{} set to: {}", listener.key.toString(), newValue);
        listener.settingsScreen.preferences.putString(listener.key, newValue);
        // Called after the preference is written, so the screen sees the new value when it reacts.
        SecureWifiSettings.onDevOptionChanged(listener.settingsScreen, listener.key.toString() + ":" + newValue);

        dialog.dismiss();
    }
}

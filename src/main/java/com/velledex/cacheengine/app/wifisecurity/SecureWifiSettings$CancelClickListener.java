/*
 * Negative-button handler for the preference edit dialog; it closes the dialog, and the value
 * stays as it was.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

public class SecureWifiSettings$CancelClickListener implements DialogInterface.OnClickListener {
    public final SecureWifiSettings$EditPreferenceClickListener listener;

    public SecureWifiSettings$CancelClickListener(SecureWifiSettings$EditPreferenceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

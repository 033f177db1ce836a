/*
 * Opens a dialog to edit one string preference of the Secure Wi-Fi settings screen. The text field
 * starts with the stored value. The positive button saves it through the save listener, and the
 * negative button only closes the dialog.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.core.PrefKey;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

public class SecureWifiSettings$EditPreferenceClickListener implements View.OnClickListener {

    /**
     * Screen whose preferences store is read here and written by the save listener.
     */
    public final SecureWifiSettings settingsScreen;
    public final PrefKey key;
    public final String title;

    public SecureWifiSettings$EditPreferenceClickListener(SecureWifiSettings activity, PrefKey key, String title) {
        this.settingsScreen = activity;
        this.key = key;
        this.title = title;
    }

    @Override
    public void onClick(View view) {
        // Inflated without a parent view because the dialog supplies its own container.
        View stringView = LayoutInflater.from(view.getContext()).inflate(LayoutRes.dev_option_string, null);
        EditText input = (EditText) stringView.findViewById(IdRes.string_value);
        // Prefilled with the current value of the key so the user edits it rather than retyping
        // it.
        input.setText(this.settingsScreen.preferences.getString(this.key));

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(stringView);
        builder.setTitle(this.title);
        // Button labels come from string resources looked up by numeric id. The save listener
        // receives this listener and the field so it can read the key and the text.
        builder.setPositiveButton(this.settingsScreen.getString(17039370), new SecureWifiSettings$SaveValueClickListener(this, input));
        builder.setNegativeButton(this.settingsScreen.getString(17039360), new SecureWifiSettings$CancelClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}

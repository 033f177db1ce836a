/*
 * Shows a dialog, which the user cannot cancel, for the Wi-Fi network whose SSID is read from the
 * injected settings at creation, and turns the user's choice into a numeric command sent through
 * ServiceManager before closing. onCreate injects, reads the SSID, builds and shows the dialog,
 * and prepares a connectivity receiver and filter. onResume shows the dialog again if needed and
 * registers the receiver, and onPause unregisters it. While registered, the receiver closes the
 * dialog and the activity as soon as the current network value stops matching the SSID captured in
 * onCreate.
 */
package com.velledex.cacheengine.wifibonding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.LocalizedTextConfig;

import javax.inject.Inject;

import app.cache3.CacheSettings;

import app.resources3.LayoutRes;

import broadcast.BroadcastHelper;

public class CaptivePortalHandlerActivity extends AppCompatActivity {

    public AlertDialog dialog;
    public IntentFilter connectivityFilter;
    public BroadcastReceiver connectivityReceiver;
    @Inject public CacheSettings wifiInfo;
    public String ssid;

    public final AlertDialog createDialog() {
        // ssid is non-null here because onCreate only calls this after a null check; "Home"
        // becomes "Home Wi-Fi", while a blank SSID is passed through with no suffix.
        String ssidTemplateForTitle = ssid + (UIHelper.isNotBlank(ssid) ? " Wi-Fi" : "");
        String applicationNameWithSsid = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalTitle
                .name()), ssidTemplateForTitle);
        String ssidTemplateForMessageBody = String.format(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings
                .dlgCaptiveportalBody.name()), ssid);

        // show() both builds and displays the dialog, so the returned instance is already visible;
        // with setCancelable(false), only a button or the connectivity receiver can end it.
        return new AlertDialog.Builder(this)
                .setTitle(UIHelper.toHtml(applicationNameWithSsid))
                .setMessage(UIHelper.toHtml(ssidTemplateForMessageBody))
                .setPositiveButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalButton1.name()), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The positive choice sends command 512 and then closes the
                                // activity, so the dialog is not shown again on a later resume.
                                ServiceManager.sendCommand(getApplicationContext(), 512);
                                finish();
                            }
                        }
                ).setNegativeButton(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.dlgCaptiveportalButton2.name()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The negative choice sends command 513, then finishes like the
                                // positive path.
                                ServiceManager.sendCommand(getApplicationContext(), 513);
                                finish();
                            }
                        }
                ).setCancelable(false)
                .show();
    }

    public final BroadcastReceiver createConnectivityReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Any connectivity change re-reads the current network; if it differs from the
                    // captured SSID, including when it is now null, the dialog is dismissed before
                    // the activity finishes.
                    if (!ssid.equals(wifiInfo.getValue())) {
                        dialog.dismiss();
                        finish();
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        setContentView(LayoutRes.captive_portal_handler_activity);

        ssid = wifiInfo.getValue();
        // With no SSID there is nothing to ask about, so the activity ends without creating a
        // dialog or receiver.
        if (ssid == null) {
            finish();
        } else {
            dialog = createDialog();
            connectivityReceiver = createConnectivityReceiver();
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver only exists when an SSID was found, so there is nothing to unregister
        // otherwise.
        if (connectivityReceiver != null) {
            BroadcastHelper.unregisterReceiver(getApplicationContext(), connectivityReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dialog.isShowing()) {
            dialog.show();
        }
        if (connectivityReceiver != null) {
            // Registration lasts only from resume to pause, so network changes are handled only
            // while the activity is in the foreground.
            BroadcastHelper.registerReceiver(getApplicationContext(), connectivityReceiver, connectivityFilter, true);
        }
    }
}

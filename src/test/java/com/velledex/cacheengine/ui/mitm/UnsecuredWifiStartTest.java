package com.velledex.cacheengine.ui.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velledex.cacheengine.LaunchApp;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.SettingsMoreHelpStartTest;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.vpn.VpnTunnelStartTest;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.mmc.MmcConsoleStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.resources3.IdRes;

/**
 * The unsecured-network screen from its trigger: with secure Wi-Fi offered and no licence in force, joining an open
 * Wi-Fi network makes the secure Wi-Fi check post its heads-up notification, whose full-screen intent opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class UnsecuredWifiStartTest {
    @Test
    public void anOpenWifiWithAnOfferAndNoLicenceShowsTheUnsecuredNetworkScreen() throws Exception {
        VpnTunnelStartTest vpn = new VpnTunnelStartTest();
        vpn.setUp();
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferenceApi prefs = app.vpnComponent.getPreferences();
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        try (MmcConsoleStandIn console = new MmcConsoleStandIn()) {
            // a configuration that asks for a licence; the console offers secure Wi-Fi, none of it paid
            global.getMmcConfig().setHostAddr(console.host());
            global.setManagementConsolePort(console.port());
            global.setLicenseActive(false);
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
            shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
            // the user consents to the VPN (the install registers with the console), opens the app, turns Encrypt on and, in the developer settings (unlocked from Help), secure Wi-Fi purchasing
            vpn.consent();
            for (int i = 0; i < 100 && prefs.getString(PrefKey.MMC_AGENT_GUID).isEmpty(); i++) {
                Thread.sleep(100);
            }
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .putExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, true);
            ActivityController<VpnMainMoboActivity> main = Robolectric.buildActivity(VpnMainMoboActivity.class, launcher).setup().visible();
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Activity settings = LaunchApp.click(main.get(), "menu:action_settings");
            ViewGroup rows = settings.findViewById(IdRes.list_view);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = rows.getChildAt(i).findViewById(R.id.setting_name);
                if (name != null && name.getText().toString().equals("Encrypt")) {
                    rows.getChildAt(i).findViewById(R.id.setting_switch).performClick();
                }
            }
            Activity help = LaunchApp.click(LaunchApp.click(main.get(), "menu:action_more"), "Help");
            ListView entries = help.findViewById(android.R.id.list);
            entries.setSelection(entries.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            for (int tap = 0; tap < 8; tap++) {
                LaunchApp.click(help, "Unlock developer options");
            }
            Activity dev = LaunchApp.click(LaunchApp.click(main.get(), "menu:action_more"), "Developer settings");
            ListView devList = dev.findViewById(android.R.id.list);
            for (int row = 0; row < devList.getCount() && !texts(devList).contains("Activate secure Wi-Fi purchasing"); row += 3) {
                devList.setSelection(row); // the switch is further down the list
                shadowOf(Looper.getMainLooper()).idle();
            }
            LaunchApp.click(dev, "Activate secure Wi-Fi purchasing");
            // the console now offers secure Wi-Fi; opening the app again, the main screen's licence check loads the offer
            console.offer(SettingsMoreHelpStartTest.product(), SettingsMoreHelpStartTest.license());
            ActivityController<VpnMainMoboActivity> again = Robolectric.buildActivity(VpnMainMoboActivity.class, launcher).setup().visible();
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            again.pause().stop();
            main.pause().stop();
            // the platform: location on for the app; the device leaves Wi-Fi and joins an open network
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.USE_FULL_SCREEN_INTENT);
            shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            vpn.runStartedServices();
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID("CafeWifi");
            shadowOf(joined).setBSSID("02:00:00:00:00:01");
            shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
            ReflectionHelpers.callInstanceMethod(joined, "setCurrentSecurityType",
                    ReflectionHelpers.ClassParameter.from(int.class, WifiInfo.SECURITY_TYPE_OPEN));
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(joined);
            vpn.wifiUp();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            vpn.runStartedServices();

            // the heads-up notification's full-screen intent, which the platform opens, shows the unsecured-network screen
            Notification prompt = null;
            for (int i = 0; i < 50 && prompt == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                prompt = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(UiHelper.NotificationType.ADD_SECURITY.getNotificationId());
            }
            assertNotNull("the unsecured Wi-Fi prompt", prompt);
            assertEquals("Tap to protect your connection to CafeWifi", prompt.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent screen = shadowOf(prompt.fullScreenIntent).getSavedIntent();
            assertEquals(UnsecuredWifiNetworkActivity.class.getName(), screen.getComponent().getClassName());
            Robolectric.buildActivity(UnsecuredWifiNetworkActivity.class, screen).setup().visible();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String text = ((TextView) dialog.findViewById(IdRes.add_security_dialog_description)).getText().toString();
            assertTrue(text, text.startsWith("You've joined a Wi-Fi network that is not secure."));
        } finally {
            global.setLicenseActive(true);
            vpn.tearDown();
        }
    }

    /** The visible texts under the view, in order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}

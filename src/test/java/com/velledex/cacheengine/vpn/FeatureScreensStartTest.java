package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velledex.cacheengine.R;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The older home screen (a build with featureUI.showOldUi and all four features) and its feature screens: each feature's
 * button opens its screen (the configuration's licence holds), and the screen's switch changes its feature's setting.
 * The data saver's screen leads on to the full front screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class FeatureScreensStartTest {

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The screen's texts, as the user reads them. */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The feature screen the home screen's button opens. */
    private static <T extends Activity> T open(VpnSimpleCacheFrontActivity home, View button, Class<T> cls) {
        button.performClick();
        idle();
        T screen = next(home, cls);
        idle();
        return screen;
    }

    /** Taps the screen's on/off button and confirms the dialog it puts up, if any; the dialog's message. */
    private static CharSequence tapSwitch(Activity screen) {
        screen.findViewById(R.id.on_off_button).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = confirm == null ? null : Shadows.shadowOf(confirm).getMessage();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void eachFeatureScreenOpensAndItsSwitchSetsItsFeature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceApi prefs = ((VpnApplication) app).vpnComponent.getPreferences();
        // a build set to the older home screen with all four features
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        config.getFeatureUI().setShowOldUi(true);
        config.getFeature().setBlockEnabled(true);
        config.getFeature().setBondEnabled(true);
        config.getBlacklistConfig().setAvailable(true);
        Map<String, Integer> order = new HashMap<>();
        for (String feature : new String[] {"securewifi", "optimize", "safeweb", "bonding"}) {
            order.put(feature, order.size());
        }
        config.getFeatureUI().setDisplayOrder(order);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        VpnMainMoboActivity launcher = Robolectric.buildActivity(VpnMainMoboActivity.class, launch).setup().get();
        idle();
        VpnSimpleCacheFrontActivity home = next(launcher, VpnSimpleCacheFrontActivity.class);
        idle();

        VpnSimpleDataSaverActivity dataSaver = open(home, home.ui.dataSaverButton, VpnSimpleDataSaverActivity.class);
        assertTrue(prefs.getBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE));
        assertEquals("Turn off Optimize?", tapSwitch(dataSaver).toString());
        assertFalse(prefs.getBoolean(PrefKey.FEATURE_OVERRIDE_OPTIMIZE));
        // the data saver's screen leads on to the full front screen, the Optimize page
        dataSaver.findViewById(R.id.simple_parent_activity_viewgroup).performClick();
        VpnCacheFrontActivity front = next(dataSaver, VpnCacheFrontActivity.class);
        idle();
        String frontTexts = texts(front.getWindow().getDecorView());
        assertTrue(frontTexts, frontTexts.contains("of data saved"));

        VpnSimpleSafeWebActivity safeWeb = open(home, home.ui.safeWebButton, VpnSimpleSafeWebActivity.class);
        assertFalse(prefs.getBoolean(PrefKey.BLACKLIST_ENABLED));
        tapSwitch(safeWeb);
        assertTrue(prefs.getBoolean(PrefKey.BLACKLIST_ENABLED));

        // Wi-Fi boost needs the VPN's paths running: without them the program refuses and keeps it off
        VpnSimpleWifiBoostActivity boost = open(home, home.ui.wifiBoostButton, VpnSimpleWifiBoostActivity.class);
        tapSwitch(boost);
        assertFalse(prefs.getBoolean(PrefKey.FEATURE_OVERRIDE_BOND));

        // on Wi-Fi, secure Wi-Fi's switch turns protection on
        VpnTunnelStartTest platform = new VpnTunnelStartTest();
        platform.app = (VpnApplication) app;
        platform.wifiUp();
        idle();
        VpnSimpleSecureWifiActivity secure = open(home, home.ui.secureWifiButton, VpnSimpleSecureWifiActivity.class);
        assertFalse(prefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS));
        tapSwitch(secure);
        assertTrue(prefs.getBoolean(PrefKey.PROTECT_SECURE_WIFIS));
    }

    /** The registration wait's progress dialog goes with the home screen when the screen is destroyed. */
    @Test
    public void registrationDialogIsDismissedWhenTheHomeScreenIsDestroyed() {
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        String[] recipients = config.getActivationEmailConfig().getRecipients();
        // an activation email is due and the install has not registered yet: the screen waits for it
        config.getActivationEmailConfig().setRecipients(new String[] {"activation@example.com"});
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VpnSimpleCacheFrontActivity.class)
                    .putExtra(VpnSimpleCacheFrontActivity.EXTRA_SETUPWIZARD_DONE, true);
            ActivityController<VpnSimpleCacheFrontActivity> home =
                    Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, intent).setup();
            idle();
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting.isShowing());

            home.pause().stop().destroy();
            assertFalse(waiting.isShowing());
        } finally {
            config.getActivationEmailConfig().setRecipients(recipients);
        }
    }
}

package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.vpn.VpnApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.resources3.IdRes;

/**
 * The main screen's menu: Settings (the global switch and a feature's switch stored, the rows' status texts
 * written out), a feature's settings from its tab, More (Help, the licences, and the developer options once Help's entry unlocked them).
 * One test: the program keeps process-wide state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SettingsMoreHelpStartTest {

    @Test
    public void settingsStoreTheSwitchesAndMoreOpensHelpTheLicencesAndOnceUnlockedTheDeveloperOptions() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferenceApi prefs = app.component2.getPreferences();
        FeatureManager features = app.component2.getFeatureManager();
        Activity main = MainScreenTabsStartTest.mainScreen(app);

        Activity settings = LaunchApp.click(main, "menu:action_settings");
        assertTrue(settings instanceof SettingsActivity);
        List<String> texts = texts(settings.findViewById(IdRes.list_view));
        assertEquals("All protection", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Encrypt") && texts.contains("Optimize"));
        assertFalse(texts.toString(), texts.toString().contains("%%"));

        boolean enabled = prefs.getBoolean(PrefKey.ENABLED);
        settings.findViewById(R.id.setting_global_switch).performClick();
        assertEquals(!enabled, prefs.getBoolean(PrefKey.ENABLED));

        boolean optimizeOn = features.isFeatureOn(FeatureType.OPTIMIZE);
        View optimizeRow = row(settings.findViewById(IdRes.list_view), "Optimize");
        optimizeRow.findViewById(R.id.setting_switch).performClick();
        if (optimizeOn) {
            LaunchApp.click(settings, "OK"); // turning a feature off is confirmed first
        }
        assertEquals(!optimizeOn, features.isFeatureOn(FeatureType.OPTIMIZE));
        assertEquals(!optimizeOn, ((CompoundButton) row(settings.findViewById(IdRes.list_view), "Optimize")
                .findViewById(R.id.setting_switch)).isChecked());

        // a feature's own settings, from its tab: Encrypt's auto-secure switch is stored
        Activity encryptSettings = LaunchApp.click(LaunchApp.click(main, "Encrypt"), "menu:action_settings");
        assertEquals("Encrypt settings", ((TextView) encryptSettings.findViewById(IdRes.txt_title)).getText().toString());
        Object autoSecure = stored(app, PrefKey.AUTO_SECURE_WIFIS);
        LaunchApp.click(encryptSettings, "Auto-secure Wi-Fi networks");
        assertNotEquals(autoSecure, stored(app, PrefKey.AUTO_SECURE_WIFIS));
        LaunchApp.click(main, "Home");

        Activity more = LaunchApp.click(main, "menu:action_more");
        assertTrue(more instanceof MoreActivity);
        assertEquals(List.of("More", "Help", "Report a problem", "Third-party licenses"), texts(more.findViewById(android.R.id.content)));

        Activity licences = LaunchApp.click(more, "Third-party licenses");
        assertTrue(licences instanceof ThirdPartyLicenseDisplayActivity);
        for (int i = 0; i < 50 && ((TextView) licences.findViewById(R.id.third_party_licenses_text)).length() == 0; i++) {
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(((TextView) licences.findViewById(R.id.third_party_licenses_text)).getText().toString().contains("OkHttp"));

        Activity help = LaunchApp.click(more, "Help");
        assertTrue(help instanceof HelpActivity);
        ListView entries = help.findViewById(android.R.id.list);
        entries.setSelection(entries.getCount() - 1); // the unlock entry is at the end of the list
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int tap = 0; tap < 8; tap++) {
            LaunchApp.click(help, "Unlock developer options");
        }
        assertEquals(9, prefs.getInt(PrefKey.DEVELOPER_MODE));

        more = LaunchApp.click(main, "menu:action_more");
        Activity dev = LaunchApp.click(more, "Developer settings");
        assertTrue(dev instanceof DevOptionsActivity);
        List<String> devTexts = texts(dev.findViewById(android.R.id.content));
        assertTrue(devTexts.toString(), devTexts.contains("Enabled") && !devTexts.contains("enabled"));
    }

    /** The value stored under the key in the app's preferences file. */
    private static Object stored(VpnApplication app, PrefKey key) {
        return (CacheInitializer.prefsFileName == null ? android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                : app.getSharedPreferences(CacheInitializer.prefsFileName, 0)).getAll().get(key.getKey());
    }

    /** The visible texts under the view, in order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && !(v instanceof CompoundButton) && ((TextView) v).length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The row of the list that shows the text. */
    private static View row(View list, String text) {
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            if (texts(((ViewGroup) list).getChildAt(i)).contains(text)) {
                return ((ViewGroup) list).getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}

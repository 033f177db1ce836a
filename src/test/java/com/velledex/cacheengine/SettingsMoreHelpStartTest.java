package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.SettingsActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.mmc.MmcConsoleStandIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.BillingCategory;
import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.resources3.IdRes;

/**
 * The main screen's menu: Settings (the global switch and a feature's switch stored, the rows' status texts
 * written out), a feature's settings from its tab, More (Help, the licences, and the developer options once Help's entry unlocked them),
 * manage space (its request carried out when the VPN service starts),
 * and, once the configuration asks for a licence, the secure Wi-Fi settings' unsubscribe dialog for the licence and Help's
 * subscription entry to the store's unpaid answer.
 * One test: the program keeps process-wide state in statics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SettingsMoreHelpStartTest {

    @Test
    public void settingsStoreTheSwitchesAndMoreOpensHelpTheLicencesAndOnceUnlockedTheDeveloperOptions() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferenceApi prefs = app.vpnComponent.getPreferences();
        FeatureManager features = app.vpnComponent.getFeatureManager();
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
        Activity documentation = LaunchApp.click(help, "Online documentation");
        assertEquals("https://www.company.example/support/", shadowOf((android.webkit.WebView) documentation.findViewById(IdRes.web_view)).getLastLoadedUrl());
        assertEquals("Open in browser", ((androidx.appcompat.widget.Toolbar) documentation.findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.action_open_in_browser).getTitle().toString());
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

        // manage space, which Android opens from the app's storage settings: confirmed, the cache-clear request is stored
        LaunchApp.click(LaunchApp.start(app, app.getApplicationInfo().manageSpaceActivityName), "OK");
        for (int i = 0; i < 50 && !prefs.getBoolean(PrefKey.CACHE_CLEAR_FLAG); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(prefs.getBoolean(PrefKey.CACHE_CLEAR_FLAG));

        // subscriptions, once the configuration asks for a licence: the install registers with the console, the main
        // screen's licence check loads the console's offer, none of it paid; Help's entry opens the offer and the store answers unpaid
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        try (MmcConsoleStandIn console = new MmcConsoleStandIn()) {
            global.getMmcConfig().setHostAddr(console.host());
            global.setManagementConsolePort(console.port());
            global.setLicenseActive(false);
            global.getBillingConfig().setSubscribeButtonText("Subscribe");
            console.offer(product(), license());
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS);
            shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5550100");
            Robolectric.buildService(VpnCacheService.class).create();
            assertFalse("the service's start carries out manage space's request", prefs.getBoolean(PrefKey.CACHE_CLEAR_FLAG));
            for (int i = 0; i < 100 && prefs.getString(PrefKey.MMC_AGENT_GUID).isEmpty(); i++) {
                Thread.sleep(100);
            }
            Robolectric.buildActivity(VpnMainMoboActivity.class, main.getIntent()).setup();
            for (int i = 0; i < 100 && !prefs.hasPref(PrefKey.BILLING_METHOD); i++) {
                Thread.sleep(100); // the load stores the licences' billing method once they are in
            }
            assertFalse(prefs.getBoolean(PrefKey.LICENSE_ACTIVE));
            // the secure Wi-Fi settings (the older home screen's Encrypt button opens them while Encrypt is free and no licence is active) list the licence; tapping it asks to unsubscribe
            LaunchApp.click(LaunchApp.start(app, SecureWifiSettings.class.getName()), "Encrypt, monthly");
            android.app.AlertDialog unsubscribe = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Cancel your subscription?", shadowOf(unsubscribe).getTitle().toString());
            assertEquals("Unsubscribe", ((TextView) unsubscribe.findViewById(R.id.unsubscribe_button)).getText().toString());
            Activity subscriptions = LaunchApp.click(LaunchApp.click(more, "Help"), "Subscribe");
            assertTrue(subscriptions instanceof SubscriptionsActivity);
            assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Terms and conditions"));
            LaunchApp.click(subscriptions, "Subscribe");
            List<String> answer = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(answer.toString(), answer.contains("Billing is not available on this device."));
        } finally {
            global.setLicenseActive(true); // the configuration outlives the test in a shared test process
        }
    }

    public static ProductForClient product() {
        ProductForClient product = new ProductForClient();
        product.setOid(1L);
        product.setProductId("encrypt");
        product.setProductName("Encrypt");
        product.setProductCategory(BillingCategory.SECURE_WIFI.name());
        product.setProductBillingMethod(ProductBillingMethod.GOOGLE_PLAY_STORE);
        product.setCreateDate(new Date());
        product.setUpdateDate(new Date());
        return product;
    }

    public static ProductLicenseForClient license() {
        ProductLicenseForClient license = new ProductLicenseForClient();
        license.setOid(2L);
        license.setProductId("encrypt");
        license.setLicenseId("encrypt-monthly");
        license.setBokuServiceId("encrypt-monthly");
        license.setLicenseType(LicenseType.SUBSCRIPTION);
        license.setLicenseLevel(200);
        license.setLicenseDuration("1 month");
        license.setLicenseName("Encrypt, monthly");
        license.setLongDescription("Encrypts your traffic on every Wi-Fi network.");
        license.setProductPrice(new BigDecimal("4.99"));
        license.setProductBillingMethod(ProductBillingMethod.GOOGLE_PLAY_STORE);
        license.setAvailableForPurchase(true);
        license.setCreateDate(new Date());
        license.setUpdateDate(new Date());
        return license;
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

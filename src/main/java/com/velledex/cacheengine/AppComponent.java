package com.velledex.cacheengine;

import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.app.cachefront.CacheFrontPresenter;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.main.more.MoreActivity;
import com.velledex.cacheengine.app.main.settings.feature.FeatureSettingsActivity;
import com.velledex.cacheengine.app.main.survey.SurveyActivity;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiRpsNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;

import app.feature2.ChartFactory;
import app.optimize.OptimizeFragment;
import app.settings.SecureSettingsFragment;
import app.settings.ZtnaSettingsFragment;
import app.settings2.SettingsFragment;
import ui.usage.DataUsageFragment;

/**
 * The screens' part of the app's Dagger graph (the VPN app's {@code vpn.VpnComponent} extends it):
 * each screen, fragment, presenter and UI receiver injects itself through
 * {@code ((AppComponent) ComponentProvider.INSTANCE.get(ctx).getComponent()).inject(this)}.
 */
public interface AppComponent {

    // ------------------------------------------------------------------ main screens

    void inject(MoreActivity activity);

    void inject(DevOptionsActivity activity);

    void inject(com.velledex.cacheengine.app.main.settings.SettingsActivity activity);

    void inject(FeatureSettingsActivity activity);

    void inject(SurveyActivity activity);

    void inject(WebViewActivity activity);

    void inject(CacheFrontPresenter presenter);

    void inject(ConnectionMonitorActivity activity);

    void inject(ThirdPartyLicenseDisplayActivity activity);

    // ------------------------------------------------------------------ misc screens

    void inject(com.velledex.cacheengine.app.misc.SettingsActivity activity);

    void inject(HelpActivity activity);

    void inject(ManageSpaceActivity activity);

    void inject(SendSupportRequestActivity activity);

    void inject(SubscriptionsActivity activity);

    void inject(SimpleIconTextActivity activity);

    // ------------------------------------------------------------------ feature screens and fragments

    void inject(SimpleSafeWebActivity activity);

    void inject(SimpleSafeWebPreferenceFragment fragment);

    void inject(SimpleSecureWifiActivity activity);

    void inject(SimpleWifiBoostActivity activity);

    void inject(SimpleWifiBoostPreferenceFragment fragment);

    /** The simple home screen (VpnSimpleCacheFrontActivity) and the data saver screens. */
    void inject(SimpleCacheFrontActivity activity);

    /** The full home screen's base (VpnCacheFrontActivity). */
    void inject(CacheFrontActivity activity);

    void inject(SimpleDataSaverActivity activity);

    void inject(SimpleDataSaversPreferenceFragment fragment);

    void inject(SecureWifiSettings activity);

    void inject(DebugActivity activity);

    void inject(UnsecuredWifiNetworkActivity activity);

    /** The warning shown when a Wi-Fi network intercepts encrypted traffic. */
    void inject(com.velledex.cacheengine.ui.mitm.MITMWarningActivity activity);

    /** The captive portal's sign-in screen (Wi-Fi bonding). */
    void inject(com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity activity);

    /** The main screen's feature pages. */
    void inject(OptimizeFragment fragment);

    void inject(DataUsageFragment fragment);

    /** The charts' data, for the feature pages' chart pages (app.graphs.PeriodGraphFragment). */
    ChartFactory getChartFactory();

    void inject(SettingsFragment fragment);

    /** The secure Wi-Fi feature's settings page (FeatureSettingsActivity). */
    void inject(SecureSettingsFragment fragment);

    /** The ZTNA feature's settings page; it asks under this name. */
    void injectSettings(ZtnaSettingsFragment fragment);

    // ------------------------------------------------------------------ secure Wi-Fi receivers and service

    void inject(SecureWifiHeadsUpNotificationBroadcastReceiver receiver);

    void injectReceiver(SecureWifiRpsNotificationBroadcastReceiver receiver);

    void inject(SecureWifiIntentService service);
}

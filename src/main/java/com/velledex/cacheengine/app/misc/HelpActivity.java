/*
 * Builds a help and settings list from an XML preference resource, then adapts it to the
 * configuration returned by MoboConfigInstance. Entries get localized titles passed through
 * urlResolver, are removed according to MenuConfig flags, or are linked to ExternalLinks URLs that
 * open in WebViewActivity. onCreate only injects dependencies. refreshPreferences does the work
 * and runs again on every onResume, so the list is torn down and rebuilt each time. The
 * subscription entry's title and click action depend on LicenseHelper state, and the developer
 * entry counts taps, saving a value once eight are reached.
 */
package com.velledex.cacheengine.app.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.widget.Toast;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;

import javax.inject.Inject;
import objectstore.ObjectStoreManager2;

import app.problemreport.ProblemReporterSubmitter;

import app.core.PrefKey;
import app.core.PreferenceApi;

import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;

import app.otp.LicenseHelper;

import app.resources3.IdRes;
import app.resources3.StringIds;
import app.resources3.XmlRes;

public class HelpActivity extends PreferenceActivity {

    /**
     * Key used to look up the developer-mode entry in the XML screen; the same PrefKey also stores
     * the tap count as an int.
     */
    public static final String developerModeKey = PrefKey.DEVELOPER_MODE.getKey();
    /**
     * In-memory tap counter, reloaded from preferenceStore on each refresh and written back only
     * when it passes eight, so partial progress is lost whenever the activity resumes.
     */
    public int devTapCount = 0;

    @Inject
    public PreferenceApi preferenceStore;
    @Inject
    public UiHelper urlResolver;
    @Inject
    public ObjectStoreManager2 supportSender;
    @Inject
    public ProblemReportService errorReporter;
    @Inject
    public ProblemReporterSubmitter reportSender;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(final Bundle savedInstanceState) {
        // Injection runs after super.onCreate and before any refresh. Every refresh then relies on
        // preferenceStore, urlResolver, supportSender, errorReporter and reportSender being set.
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
    }

    public final void refreshPreferences() {

        if (this.getPreferenceScreen() != null) {
            // refreshPreferences runs on every onResume, so the previous entries are cleared
            // before the XML is inflated again; without this, each resume would append a duplicate
            // set.
            this.getPreferenceScreen().removeAll();
        }

        this.addPreferencesFromResource(XmlRes.help);

        final GlobalConfig global = MoboConfigInstance.get().getGlobal();

        final MenuConfig menu = global.getMenuConfig();
        final ExternalLinks ext = global.getExternalLinks();

        //Support Category 
        final PreferenceCategory catSupport = (PreferenceCategory) this.findPreference("pref_cat_support");
        final Preference reportProblem = this.findPreference("pref_problem_report");
        final Preference onlineDoc = this.findPreference("onlineDocumentation"); //Support
        final Preference uncheckPref = this.findPreference("pref_un_subscribe"); //un/re-subscribe
        final Preference faq = this.findPreference("pref_frequently_asked_questions");

        //About
        final PreferenceCategory catAbout = (PreferenceCategory) this.findPreference("pref_cat_about");
        final Preference version = this.findPreference("pref_version");
        final Preference website = this.findPreference("pref_main_website");
        final Preference openSourceLic = this.findPreference("pref_licenses");
        final Preference privPolicy = this.findPreference("pref_privacy_policy");
        final Preference termsAService = this.findPreference("pref_terms");

        //Settings
        final PreferenceCategory catSettings = (PreferenceCategory) this.findPreference("pref_settings");
        final Preference configuration = this.findPreference("pref_configure_app");
        final Preference devModePrefs = this.findPreference(HelpActivity.developerModeKey);

        //Contact
        final PreferenceCategory catContact = (PreferenceCategory) this.findPreference("pref_contact_melvinor");
        final Preference requestInfo = this.findPreference("pref_request_more_info");

        // When contact is hidden, the category and the request entry are removed and no link is
        // attached. Otherwise the request entry is titled before it is linked, because the link
        // reads the title.
        if (menu.isHideContact()) {
            this.getPreferenceScreen().removePreference(catContact);
            this.getPreferenceScreen().removePreference(requestInfo);
        } else {
            this.setPreferenceTitle(catContact, LocalizedTextConfig.get(CustomizableStrings.contactAppName.name()));
            this.setPreferenceTitle(requestInfo, LocalizedTextConfig.get(CustomizableStrings.requestMoreInfo.name()));
            this.setPreferenceLink(requestInfo, global.getExternalLinks().getRequestMoreInfo());
        }

        // Set Titles
        this.setPreferenceTitle(catSupport, LocalizedTextConfig.get(CustomizableStrings.support.name()));
        this.setPreferenceTitle(reportProblem, LocalizedTextConfig.get(CustomizableStrings.reportProblem.name()));
        this.setPreferenceTitle(onlineDoc, LocalizedTextConfig.get(CustomizableStrings.supportTitleOverride.name()));
        this.setPreferenceTitle(faq, this.getString(StringIds.pref_faq));
        this.setPreferenceTitle(catAbout, LocalizedTextConfig.get(CustomizableStrings.about.name()));
        this.setPreferenceTitle(version, LocalizedTextConfig.get(CustomizableStrings.versionCopyrightPatents.name()));
        this.setPreferenceTitle(website, LocalizedTextConfig.get(CustomizableStrings.websiteTitleOverride.name()));
        this.setPreferenceTitle(openSourceLic, LocalizedTextConfig.get(CustomizableStrings.thirdPartyLicenses.name()));
        this.setPreferenceTitle(privPolicy, LocalizedTextConfig.get(CustomizableStrings.privacyPolicy.name()));
        this.setPreferenceTitle(termsAService, LocalizedTextConfig.get(CustomizableStrings.termsOfService.name()));
        this.setPreferenceTitle(catSettings, LocalizedTextConfig.get(CustomizableStrings.settingsTitle.name()));
        this.setPreferenceTitle(configuration, LocalizedTextConfig.get(CustomizableStrings.configureTheApp.name()));

        // Links are attached after the titles above because setPreferenceLink copies the
        // preference's current title into the web view intent; reordering these steps would pass
        // the XML title instead.
        this.setPreferenceLink(faq, ext.getFaqs());
        this.setPreferenceLink(privPolicy, ext.getPrivacyPolicy());
        this.setPreferenceLink(termsAService, ext.getTermsAndConditions());

        // The localized title set above is replaced here: a non-empty MenuConfig override wins,
        // and an empty override falls back to the same localized websiteTitleOverride string,
        // again resolved through urlResolver.
        if (website != null) {
            if (menu.isHideWebsite()) {
                catAbout.removePreference(website);
            } else {
                String srcText = menu.getWebsiteTitleOverride();
                if (StringUtils.isEmpty(srcText)) {
                    srcText = LocalizedTextConfig.get(CustomizableStrings.websiteTitleOverride.name());
                }
                website.setTitle(this.urlResolver.resolve(srcText));
                this.setPreferenceLink(website, ext.getWebsite());
            }
        }

        //Set up problemReport for User
        if (menu.isHideReportProblem()) {
            catSupport.removePreference(reportProblem);
        }

        // The subscription entry is shown only when LicenseHelper reports that an upgrade is
        // required; otherwise it is removed from the support category.
        if (uncheckPref != null) {

            final BillingConfig billing = global.getBillingConfig();

            if (LicenseHelper.isUpgradeRequired()) {
                // Three cases are checked in order: a licensed user sees the resubscribe text, an
                // unlicensed user at the feature limit sees subscribe, and anyone else sees the
                // unsubscribe title. Each click opens SubscriptionsActivity with the matching
                // action.
                if (LicenseHelper.isLicensed(this.preferenceStore)) {
                    uncheckPref.setTitle(billing.getResubscribeButtonText());
                    uncheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            HelpActivity.startResubscribe(HelpActivity.this);
                            return true;
                        }
                    });
                } else if (LicenseHelper.isFeatureLimitReached(this.preferenceStore)) {
                    uncheckPref.setTitle(billing.getSubscribeButtonText());
                    uncheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            HelpActivity.startSubscribe(HelpActivity.this);
                            return true;
                        }
                    });
                } else {
                    uncheckPref.setTitle(billing.getUnsubscribeTitleText());
                    uncheckPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            HelpActivity.startUnsubscribe(HelpActivity.this);
                            return true;
                        }

                    });
                }
            } else {
                catSupport.removePreference(uncheckPref);
            }
        }

        // When support is hidden, its override title moves to the problem-report entry. When it is
        // shown, the override retitles the documentation entry itself, before any link reads that
        // title.
        if (onlineDoc != null) {
            if (menu.isHideSupport()) {
                catSupport.removePreference(onlineDoc);
                if (!StringUtils.isEmpty(menu.getSupportTitleOverride())) {
                    reportProblem.setTitle(menu.getSupportTitleOverride());
                }
            } else {
                if (!StringUtils.isEmpty(menu.getSupportTitleOverride())) {
                    onlineDoc.setTitle(menu.getSupportTitleOverride());
                }
                final String onlineDocumentation = ext.getOnlineDocumentation();
                // In silent mode the click is handled here rather than by an attached intent. A
                // problem report is sent, and then the documentation URL opens through an
                // ACTION_VIEW intent, so it goes to whichever app handles the URL instead of
                // WebViewActivity.
                if (menu.isSupportSendSilentPr()) {
                    onlineDoc.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            HelpActivity.startSilentPrReport(HelpActivity.this);
                            HelpActivity.this.startActivity(HelpActivity.buildUrlIntent(HelpActivity.this, onlineDocumentation));
                            return true;
                        }
                    });
                } else {
                    this.setPreferenceLink(onlineDoc, onlineDocumentation);
                }
            }
        }

        // After an unlock the stored value is 9, which fails every check in the listener below, so
        // later taps do nothing.
        this.devTapCount = this.preferenceStore.getInt(PrefKey.DEVELOPER_MODE);
        if (devModePrefs != null) {

            // Tapping this entry eight times unlocks the developer options
            devModePrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Trace from 0: taps 1 to 4 only count; taps 5, 6 and 7 toast 3, 2 and 1
                    // remaining; tap 8 reaches 8 with no toast.
                    if (HelpActivity.getDevTapCount(HelpActivity.this) < 8) {
                        HelpActivity.incrementDevTapCount(HelpActivity.this);
                    }
                    if (HelpActivity.getDevTapCount(HelpActivity.this) > 4 && HelpActivity.getDevTapCount(HelpActivity.this) < 8) {
                        Toast.makeText(HelpActivity.this.getApplicationContext(), "You are now " + (8 - HelpActivity.getDevTapCount(HelpActivity.this)) + " away from unlocking dev options.", Toast.LENGTH_SHORT).show();
                    }
                    // At exactly 8 the count is bumped to 9 before saving, so the saved value is 9
                    // and none of the checks above fire again for it.
                    if (HelpActivity.getDevTapCount(HelpActivity.this) == 8) {
                        HelpActivity.incrementDevTapCount(HelpActivity.this);

                        HelpActivity.this.preferenceStore.setInt(PrefKey.DEVELOPER_MODE, HelpActivity.getDevTapCount(HelpActivity.this));
                    }

                    return true;
                }
            });

        }
    }

    /**
     * These static forwarders let the anonymous listeners reach the instance methods; each one
     * calls the matching method on the given activity.
     */
    public static void startResubscribe(final HelpActivity instance) {
        instance.resubscribe();
    }

    public static void startUnsubscribe(final HelpActivity instance) {
        instance.unsubscribe();
    }

    public static void startSubscribe(final HelpActivity instance) {
        instance.subscribe();
    }

    public static void startSilentPrReport(final HelpActivity instance) {
        instance.sendSilentPrReport();
    }

    public static Intent buildUrlIntent(final HelpActivity instance, final String val) {
        return instance.buildViewIntent(val);
    }

    public static int getDevTapCount(final HelpActivity instance) {
        return instance.devTapCount;
    }

    /**
     * Returns the value before the increment; callers ignore it and re-read the field.
     */
    public static int incrementDevTapCount(final HelpActivity instance) {
        return instance.devTapCount++;
    }

    /**
     * The URL first goes through urlResolver.resolve, the same resolver used for titles, and the
     * result is parsed into the intent's data.
     */
    public final Intent buildViewIntent(final String url) {
        final String newUrl = this.urlResolver.resolve(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri data = Uri.parse(newUrl);
        intent.setData(data);
        return intent;
    }

    /**
     * All three subscription actions use request code 113 and differ only in the action string. On
     * return, onResume rebuilds the list and runs the license checks again.
     */
    public final void resubscribe() {
        final Intent intent = SubscriptionsActivity.createIntent(this.getApplicationContext(), "resubscribe", true, "menu");
        this.startActivityForResult(intent, 113);
    }

    public final void subscribe() {
        final Intent intent = SubscriptionsActivity.createIntent(this.getApplicationContext(), "subscribe", true, "menu");
        this.startActivityForResult(intent, 113);
    }

    public final void unsubscribe() {
        final Intent intent = SubscriptionsActivity.createIntent(this.getApplicationContext(), "unsubscribe", true, "menu");

        this.startActivityForResult(intent, 113);
    }

    /**
     * Sends a problem report labelled "Menu Support silent PR" through ProblemReports, passing
     * along the injected store and senders.
     */
    public final void sendSilentPrReport() {
        ProblemReports.sendReportWithDefaults("Menu Support silent PR", null, this.preferenceStore, this.supportSender, this.errorReporter, null, this.reportSender, true);

    }

    /**
     * Null entries are skipped, so XML items absent from the screen are tolerated; the title text
     * also passes through urlResolver.resolve.
     */
    public final void setPreferenceTitle(final Preference p, final String title) {
        if (p == null) {
            return;
        }
        p.setTitle(this.urlResolver.resolve(title));
    }

    /**
     * Make the provided preference open the URL in the in-app web view.
     */
    public void setPreferenceLink(final Preference p, final String url) {
        // The title is read at this moment and stored in the intent, so the preference must be
        // non-null and already carry its final title.
        p.setIntent(WebViewActivity.createIntent(this, url, p.getTitle().toString()));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // The settings action is consumed without doing anything; every other item goes to the
        // default handling.
        if (id == IdRes.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Rebuilding here rather than in onCreate means injection has completed first, and
        // returning from SubscriptionsActivity or the web view shows fresh config and license
        // state.
        this.refreshPreferences();
    }

}

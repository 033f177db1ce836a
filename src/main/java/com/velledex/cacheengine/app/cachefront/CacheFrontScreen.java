/*
 * Binds the home screen's views once in the constructor, then lays out and restyles them from the
 * global configuration, the licence state and the trial state. rebuildButtons looks up feature
 * buttons in a FeatureType-keyed map and re-adds them to buttonLayout in the configured display
 * order. It also inserts a premium title before the first non-free feature and appends the
 * description or premium section at the end. updatePremiumSection fills the premium section's
 * texts, colours and icon from the billing and branding configs, and updateExpirationLabel adds
 * the expiry days from expirationMillis, which onLicenseLoadingComplete sets from the loaded
 * licences. The single menu setters need setMenu to have run first, and postFeatureListUpdate and
 * the footer setters move their work onto the UI thread, while the other methods touch views
 * directly and so belong on it.
 */
package com.velledex.cacheengine.app.cachefront;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SecurityDialogFactory;
import com.velledex.cacheengine.app.misc.SecurityDialogListener;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.cacheengine.widget.CacheFrontButton;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import app.notifications.ProductLicense;
import graphics.ColorUtils;
import client.ClientContext;
import app.otp.LicenseHelper;
import app.core.FeatureType;
import app.core.PrefKey;
import app.core.PrefsStore;
import app.core.TrialUtils;

import app.resources3.DrawableIds;
import app.resources3.IdRes;

/** Wraps the views of the cache front screen. */
public class CacheFrontScreen {

    /**
     * Shared static logger; onLicenseLoadingComplete writes its licence summary through it at warn
     * level.
     */
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheFrontScreen.class.getSimpleName());

    /**
     * Config the screen lays itself out from; featureUi is read from it once in the constructor
     * and supplies titles, display order and clickability.
     */
    public final GlobalConfig globalConfig;
    public final FeatureUIConfig featureUi;
    public final SimpleCacheFrontActivity activity;
    /**
     * Runs posted work on its looper's thread; the short constructor gives it the main looper, so
     * postFeatureListUpdate rebuilds on the UI thread.
     */
    public final Handler handler;

    // Main UI Components
    public final View rootView, mainUiView;
    /**
     * Container that rebuildButtons empties and refills with feature buttons, separators, the
     * premium title and the description layout.
     */
    public final ViewGroup buttonLayout;

    // Buttons
    public final CacheFrontButton secureWifiButton;
    public final CacheFrontButton dataSaverButton;
    public final CacheFrontButton safeWebButton;
    public final CacheFrontButton wifiBoostButton;

    // // Map of Feature to Button
    public final Map buttonsByFeature = new HashMap<FeatureType, CacheFrontButton>() {};

    // // Enabled toggle
    public final View toggleEnabledLayout;
    public final SwitchCompat toggleEnabledSwitch;
    public final TextView toggleEnabledLabel;

    // Description and footer
    public final TextView descriptionText;
    public final View descriptionLayout, footerLayout;
    public final TextView footerLabel;

    // Premium View UI
    public final View premiumLayout;
    public final View premiumTitleLayout;
    public final TextView premiumTitle;
    public final View premiumTitleDivider;
    public final ImageView premiumTextIcon;
    public final Button premiumButton;
    public final TextView premiumLabelText;

    // // Premium features dialog
    public Dialog premiumDialog;
    /**
     * Set by setMenu and null until then; setMenuItemsVisible skips its work while it is null, but
     * setMenuDebug, setMenuConnectionMonitor and setMenuSettings read it directly, so setMenu must
     * come first.
     */
    public Menu menu;

    /**
     * Latest licence expiry in epoch milliseconds; onLicenseLoadingComplete resets it to -1, and
     * updateExpirationLabel treats any value at or below zero as no expiry to show.
     */
    public long expirationMillis;
    /**
     * Licence preferences read by hasPremiumAccess, updatePremiumSection and
     * onLicenseLoadingComplete.
     */
    public final PrefsStore licenseState;
    /**
     * Decides in rebuildButtons whether the trial description is shown in place of the premium
     * section.
     */
    public final TrialUtils trialState;
    /**
     * Localizes config texts before they reach a view.
     */
    public final UiHelper stringLocalizer;

    /**
     * Convenience constructor: posts to a Handler on the main looper and reads the global config
     * from the shared MoboConfigInstance.
     */
    public CacheFrontScreen(final SimpleCacheFrontActivity activity, final PrefsStore licenseState, final TrialUtils trialState, UiHelper stringLocalizer)
    {
        this(activity, new Handler(Looper.getMainLooper()), MoboConfigInstance.get().getGlobal(), licenseState, trialState, stringLocalizer);
    }

    /**
     * Binds every view from the activity's layout, so the activity's content view must already be
     * set; an id missing from the layout leaves its field null, and the set calls on the buttons
     * below then throw NullPointerException.
     */
    public CacheFrontScreen(final SimpleCacheFrontActivity activity, final Handler handler, final GlobalConfig globalConfig,
                               final PrefsStore licenseState, final TrialUtils trialState, UiHelper stringLocalizer)
    {
        this.activity = activity;
        this.handler = handler;
        this.globalConfig = globalConfig;
        this.featureUi = globalConfig.getFeatureUI();

        this.rootView = activity.findViewById(IdRes.root);
        // mainUiView is the part that showMainView makes visible again.
        this.mainUiView = activity.findViewById(IdRes.main_cacheFront_UI);

        // // Layout/View Holders
        this.buttonLayout = activity.findViewById(IdRes.main_layout);

        // // Main features view buttons
        this.secureWifiButton = activity.findViewById(IdRes.secure_wifi_button);
        this.dataSaverButton = activity.findViewById(IdRes.data_saver_button);
        this.safeWebButton = activity.findViewById(IdRes.safe_web_button);
        this.wifiBoostButton = activity.findViewById(IdRes.wifi_boost_button);

        // Keys are FeatureType values and values are CacheFrontButtons; the map is declared raw,
        // so getFeatureButton casts on the way out. Each feature has exactly one button view, so a
        // display order naming a feature twice would hand addView a view that already has a
        // parent, which Android rejects with IllegalStateException.
        buttonsByFeature.put(FeatureType.ENCRYPT, secureWifiButton);
        buttonsByFeature.put(FeatureType.OPTIMIZE, dataSaverButton);
        buttonsByFeature.put(FeatureType.BLOCK, safeWebButton);
        buttonsByFeature.put(FeatureType.BOND, wifiBoostButton);
        
        // // Enable/disable toggle
        this.toggleEnabledLayout = activity.findViewById(IdRes.toggleEnabledLayout);
        this.toggleEnabledSwitch = activity.findViewById(IdRes.toggleEnabledSwitch);
        this.toggleEnabledLabel = activity.findViewById(IdRes.toggleEnabledLbl);

        // // initialize text components
        this.descriptionText = activity.findViewById(IdRes.descriptionText);
        this.descriptionLayout = activity.findViewById(IdRes.descriptionLayout);
        this.footerLayout = activity.findViewById(IdRes.footerLayout);
        this.footerLabel = activity.findViewById(IdRes.footerLbl);

        // // Premium view related
        this.premiumLayout = activity.findViewById(IdRes.premiumLayout);
        this.premiumTitleLayout = activity.findViewById(IdRes.premiumTitleLayout);
        this.premiumTitle = activity.findViewById(IdRes.premiumTitle);
        this.premiumTitleDivider = activity.findViewById(IdRes.premiumTitleDivider);
        this.premiumTextIcon = activity.findViewById(IdRes.premiumTextIcon);
        this.premiumButton = activity.findViewById(IdRes.premiumButton);
        this.premiumLabelText = activity.findViewById(IdRes.premiumLabelText);

        // Starts each button with its on icon, its configured title and an empty description;
        // updateFeatureButtons and the set...Description methods change these later.
        secureWifiButton.set(DrawableIds.secure_wifi_on, featureUi.getSecureWifiFeatureUI().getFeatureTitle(), "");
        dataSaverButton.set(DrawableIds.data_saver_on, featureUi.getDataDoublerFeatureUI().getFeatureTitle(), "");
        safeWebButton.set(DrawableIds.safe_web_on, featureUi.getSafeWebFeatureUI().getFeatureTitle(), "");
        wifiBoostButton.set(DrawableIds.dbltap_on, featureUi.getWifiBoostFeatureUI().getFeatureTitle(), "");

        this.licenseState = licenseState;
        this.trialState = trialState;
        this.stringLocalizer = stringLocalizer;

        // Main Menu
        Toolbar mainToolbar = activity.findViewById(IdRes.toolbar);
        // Makes the toolbar the support action bar so the options menu appears on it; the title is
        // then hidden so only the menu shows there.
        activity.setSupportActionBar(mainToolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // // Initialize when after all view initialization complete.
        this.rootView.setBackgroundColor(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex()));
    }

    public void setPremiumLabelText(String label) { premiumLabelText.setText(label); }
    public void setPremiumLabelColor(int color) { premiumLabelText.setTextColor(color); }


    public void setPremiumButtonText(String text) {
        premiumButton.setText(text); }

    public void setPremiumButtonTextColor(int color) { premiumButton.setTextColor(color); }

    public void setPremiumTitleDividerColor(int color) { premiumTitleDivider.setBackgroundColor(color); }
    public void setPremiumTextIcon(int resId) { premiumTextIcon.setImageResource(resId); }
    public void setPremiumTitle(String text) { premiumTitle.setText(text); }

    /**
     * GONE rather than INVISIBLE, so a hidden title takes no space in buttonLayout.
     */
    public void setPremiumTitleLayoutVisible(boolean visible) {
        premiumTitleLayout.setVisibility(visible ? View.VISIBLE : View.GONE); }

    /**
     * Shows or hides the description layout together with the premium layout; showing also
     * refreshes the premium texts and colours through updatePremiumSection, while hiding leaves
     * the premium contents as they were.
     */
    public void setPremiumLayoutVisible(boolean visible) {
        this.descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.premiumLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            updatePremiumSection();
        }
    }

    public void setSafeWebDescription(String description) { safeWebButton.setDescription(description); }

    /**
     * Restyles the button for the given state: the branding feature background, the on or off
     * icon, the title colour and the enabled flag. The wifi, boost and data saver update methods
     * follow the same steps for their buttons.
     */
    public final void updateSafeWebButton(boolean featureEnabled)
    {
        safeWebButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        safeWebButton.setIcon(featureEnabled ? DrawableIds.safe_web_on : DrawableIds.safe_web_off);
        safeWebButton.setTitleColor(featureEnabled);
        safeWebButton.setFeatureEnabled(featureEnabled);
    }

    public void setSecureWifiDescription(String description) {
        secureWifiButton.setDescription(description); }

    public final void updateSecureWifiButton(boolean featureEnabled)
    {
        secureWifiButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        secureWifiButton.setIcon(featureEnabled ? DrawableIds.secure_wifi_on : DrawableIds.secure_wifi_off);
        secureWifiButton.setTitleColor(featureEnabled);
        secureWifiButton.setFeatureEnabled(featureEnabled);
    }

    public void setUiReady(boolean uiReady) {
        this.uiReady = uiReady;
    }

    public void setToggleEnabledLayoutVisible(boolean visible) {
        toggleEnabledLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setWifiBoostDescription(String description) {
        wifiBoostButton.setDescription(description);
    }

    public final void updateWifiBoostButton(boolean featureEnabled)
    {
        wifiBoostButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        wifiBoostButton.setIcon(featureEnabled ? DrawableIds.dbltap_on : DrawableIds.dbltap_off);
        wifiBoostButton.setTitleColor(featureEnabled);
        wifiBoostButton.setFeatureEnabled(featureEnabled);
    }

    /**
     * Held for callers through setPremiumEnabled and isPremiumEnabled; rebuildButtons decides
     * premium visibility from hasPremiumAccess rather than from this flag.
     */
    public boolean premiumEnabled;
    public final void setMenuConnectionMonitor(boolean enabled) {
        // findItem returns null when the inflated menu has no such item, and then nothing changes.
        MenuItem menuItem = menu.findItem(IdRes.action_connection_monitor);
        if(menuItem != null)
            menuItem.setVisible(enabled);
    }
    public final void setMenuDebug(boolean enabled) {
        MenuItem menuItem = menu.findItem(IdRes.action_debug);
        if(menuItem != null)
            menuItem.setVisible(enabled);
    }
    public final void setMenuSettings(boolean enabled) {
        MenuItem menuItem = menu.findItem(IdRes.action_settings);
        if(menuItem != null)
            menuItem.setVisible(enabled);
    }

    public void openConnectionMonitor() {
        activity.startActivity(new Intent(activity, ConnectionMonitorActivity.class));
    }

    public void openDebug() { activity.startActivity(new Intent(activity, DebugActivity.class)); }

    public void setMenu(Menu menu) { this.menu = menu; }

    public void openEndOfTrial() {
        activity.startEndOfTrialActivity();
    }

    /**
     * Application context, used for the subscriptions intent and for the icon resource lookup in
     * updatePremiumSection.
     */
    public Context getAppContext() { return activity.getApplicationContext(); }

    public void openFeature(FeatureType feature, boolean isPremiumFeature) {
        activity.startFeatureActivity(feature, isPremiumFeature);
    }

    /**
     * Returns null for a feature with no entry; findFeatureButton turns that null into
     * NotFoundException.
     */
    public CacheFrontButton getFeatureButton(FeatureType feature) {
        return (CacheFrontButton) buttonsByFeature.get(feature);
    }

    public void openHelp() {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

    public void openSecureWifiSettings() { activity.startActivity(new Intent(activity, SecureWifiSettings.class)); }

    public View getPremiumButton() { return this.premiumButton; }

    public void openSettings() { activity.startSettingsActivity(); }

    /**
     * Set through setUiReady and false until then.
     */
    public boolean uiReady = false;

    /** A feature screen was opened from here and the home screen has not resumed since. */
    public boolean featureScreenOpen = false;
    /** The activity is asking for permissions. */
    public boolean promptingPermissions = false;
    /** The setup wizard was started from here. */
    public boolean wizardShown = false;

    /**
     * Returns the activity itself, unlike getAppContext, which returns its application context.
     */
    public Context getContext() { return activity; }

    /** Back to the home view: the premium dialog closes and the main UI shows. */
    public void showMainView() {
        // isDialogShowing also covers the case where no dialog has been built yet.
        if (isDialogShowing())
            premiumDialog.dismiss();
        mainUiView.setVisibility(View.VISIBLE);
    }

    /**
     * False while premiumDialog is still null, that is, before showPremiumFeaturesDialog2 first
     * runs.
     */
    public boolean isDialogShowing() { return premiumDialog != null && premiumDialog.isShowing(); }

    public boolean isFeatureScreenOpen() { return featureScreenOpen; }

    public void setPromptingPermissions(boolean prompting) { this.promptingPermissions = prompting; }

    public void setWizardShown(boolean shown) { this.wizardShown = shown; }

    /** Something already asks the user (permissions, setup wizard, premium dialog): no second prompt. */
    public boolean isShowingPrompt() { return promptingPermissions || wizardShown || isDialogShowing(); }

    public void showTrialEnded() { openEndOfTrial(); }

    /**
     * Turns show flags into the hide flags that rebuildButtons takes, in its order: secure wifi,
     * wifi boost, data saver, safe web. For example, showWifiBoost=false becomes
     * hideWifiBoost=true and drops the BOND button.
     */
    public void rebuildFeatureList(final String[] displayOrderList, boolean showSecureWifi, boolean showDataSaver,
                                   boolean showSafeWeb, boolean showWifiBoost)
    {
        rebuildButtons(displayOrderList, !showSecureWifi, !showWifiBoost, !showDataSaver, !showSafeWeb);
    }

    /**
     * Same as rebuildFeatureList but posted to handler, so it may be called off the UI thread; the
     * rebuild runs later, after the caller has returned.
     */
    public void postFeatureListUpdate(final String[] displayOrderList, final boolean showSecureWifi, final boolean showDataSaver,
                                      final boolean showSafeWeb, final boolean showWifiBoost)
    {
        handler.post(new Runnable(){
            @Override public void run() {
                rebuildFeatureList(displayOrderList, showSecureWifi, showDataSaver, showSafeWeb, showWifiBoost);
            }
        });
    }

    /**
     * Does nothing until setMenu has supplied a menu, for example before the options menu is
     * created.
     */
    public void setMenuItemsVisible(boolean debug, boolean connectionMonitor, boolean settings) {
        if(menu != null) {
            setMenuDebug(debug);
            setMenuConnectionMonitor(connectionMonitor);
            setMenuSettings(settings);
        }
    }

    /**
     * Builds a new premium dialog and stores it in premiumDialog, replacing any earlier one;
     * throws IllegalStateException if the global config has no billing section.
     */
    public void showPremiumFeaturesDialog2() {
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        if(billingConfig == null)
            throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName() + ".showPremiumFeaturesDialog() billingConfig is NULL");

        // A non-empty subscribe-button override colour wins over the branding's enabled-button
        // colour; Color.parseColor throws IllegalArgumentException for a hex string it cannot
        // parse.
        String inColor = !StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride()) ?
                billingConfig.getSubscribeButtonColorHexOverride() :
                brandingConfig.getButtonEnabledBackgroundColorHex() ;
        String inTextColor = !StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride()) ?
                billingConfig.getSubscribeButtonTextColorHexOverride() :
                brandingConfig.getButtonEnabledTextColorHex() ;

        // The cancel text comes from the localized strings, the terms link shows unless billing
        // hides it, and the listener closes the dialog on either button, with the primary button
        // then opening subscriptions.
        premiumDialog = SecurityDialogFactory.create(activity, billingConfig.getSubscribePremiumFeaturesTitle(), billingConfig.getSubscribePremiumFeaturesContent(),
                DrawableIds.secure_wifi,
                billingConfig.getSubscribeButtonText(), Color.parseColor(inColor),
                Color.parseColor(inTextColor),
                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonCancel.name()),
                billingConfig.isButtonRound(),
                stringLocalizer,
                !billingConfig.isHideSubscribeTermsLinkInUI(),
                new SecurityDialogListener() {
                    @Override public void onPrimaryButtonClicked() { premiumDialog.dismiss(); openSubscriptions(); }
                    @Override public void onDeclineClicked() { premiumDialog.dismiss(); }
                    @Override public void onDismissed() {}
                });
    }

    public void setPremiumTextIconVisible(boolean visible) {
        premiumTextIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the subscriptions screen with request code 113, so its result returns to the
     * activity's onActivityResult under that code.
     */
    public void openSubscriptions() { activity.startActivityForResult(SubscriptionsActivity.createIntent(getAppContext(),
            "subscribe", true, "menu"), 113); }

    public boolean isDataSaverClickable() { return featureUi.getDataDoublerFeatureUI().isClickable(); }

    public void openSupportRequest() {
        activity.startSupportRequestActivity();
    }

    public boolean isPremiumEnabled() {
        return premiumEnabled;
    }

    /** Rebuild and show feature buttons */
    public void rebuildButtons(String[] displayOrderList, boolean hideSecureWifi, boolean hideWifiBoost, boolean hideDataSaver,
                                  boolean hideSafeWeb)
    {
        // Clears previous buttons, separators and the title and description layouts, so each
        // rebuild starts empty and the reused views have no parent when they are added again.
        buttonLayout.removeAllViews();

        // Computed once, so the divider decision and the closing premium section agree within this
        // rebuild.
        boolean hasPremiumAccess = hasPremiumAccess();
        setPremiumTitleLayoutVisible(false);
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        // With premium access the divider title is always allowed; without it, it shows unless
        // billing hides it after purchase or the billing config is absent.
        boolean showPremiumDivider = hasPremiumAccess || shouldShowPremiumDivider();

        // Controls separators: every added button except the first gets one before it.
        boolean isFirstAdded = true;

        // Button views
        for (int i = 0; i < displayOrderList.length; i++)
        {
            CacheFrontButton button = null;
            try {
                // Throws NotFoundException for a hidden or unmapped feature, and the catch below
                // skips the item; isFirstAdded stays true, so the next button shown still gets no
                // separator before it.
                button = findFeatureButton(displayOrderList[i], hideSecureWifi, hideWifiBoost, hideDataSaver, hideSafeWeb);

                // Add premium divider if needed.
                if (showPremiumDivider && !LicenseHelper.isFreeFeature(FeatureType.fromString(displayOrderList[i])))
                {
                    // Inserted at most once, before the first non-free feature in display order,
                    // because the flag is cleared below. Example: for the order ENCRYPT, BLOCK,
                    // OPTIMIZE, if only ENCRYPT counts as free, the layout becomes ENCRYPT, title,
                    // separator, BLOCK, separator, OPTIMIZE.
                    setPremiumTitleLayoutVisible(true);
                    setPremiumTitle(stringLocalizer.localize(billingConfig.getPremiumFeaturesDividerTitle()));
                    // The title's divider line takes the branding's disabled-button colour.
                    setPremiumTitleDividerColor(Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex()));
                    buttonLayout.addView(premiumTitleLayout);
                    showPremiumDivider = false;
                }
                if (!isFirstAdded)
                    buttonLayout.addView(activity.getDivider());
                buttonLayout.addView(button);
                isFirstAdded = false;
            } catch (NotFoundException e) {
                continue;
            }
        }
        /* Description */
        TrialPhaseConfig trialPhaseConfig = trialState.getTrialPhaseConfig();

        // Both sections are hidden first, and at most one is shown again below; an active trial
        // with a phase config takes precedence over the premium section, which then stays hidden.
        setDescriptionVisible(false);
        setPremiumLayoutVisible(false);
        if (trialState.isTrialActive() && trialPhaseConfig != null)
        {
            // An empty trial description keeps the layout hidden, though its text is still set.
            setDescriptionVisible(!trialPhaseConfig.getDescriptionText().isEmpty());
            setDescriptionText(trialPhaseConfig.getDescriptionText());
        }
        else if(hasPremiumAccess)
        {
            // Also reveals descriptionLayout and refreshes the premium texts through
            // updatePremiumSection.
            setPremiumLayoutVisible(true);
        }

        // Always appended last, even when hidden, so the description or premium section sits below
        // the buttons; with an empty display order it is the only child.
        buttonLayout.addView(descriptionLayout);
    }

    public boolean isSafeWebClickable() { return featureUi.getSafeWebFeatureUI().isClickable(); }

    /** Rebuilds the feature buttons from the configured display order and hide flags. */
    public void refreshFeatureList() {
        // Takes the hide flags straight from the global config, whereas rebuildFeatureList
        // receives show flags.
        rebuildButtons(featureUi.getDisplayOrderList(), globalConfig.isHideSecureWifi(),
                globalConfig.isHideWifiBoost(), globalConfig.isHideDataSaver(), globalConfig.isHideSafeWeb());
    }

    public boolean isSecureWifiClickable() { return featureUi.getSecureWifiFeatureUI().isClickable(); }

    /**
     * Writes into the premium label the number of days between now and expirationMillis; does
     * nothing until an expiry has been loaded.
     */
    public final void updateExpirationLabel()
    {
        if(expirationMillis <= 0)
            return;

        long nowMillis = System.currentTimeMillis();
        long dateDifMillis = expirationMillis - nowMillis;
        // Whole days, rounded down and taken as an absolute value, so an expiry 3.5 days ahead and
        // one 3.5 days past both give 3; the divisor of 86,400,000 ms per day fits in an int.
        int dayDif = (int) (Math.abs(dateDifMillis)/ (1000 * 60 * 60 * 24));
        // The config label is a format string whose first argument receives the day count as a
        // long, so a pattern with %d would read 3 in that example.
        String resubBuyLabel = String.format(globalConfig.getBillingConfig().getHomePageResubscribeButtonLabelText(), (long) dayDif);
        setPremiumLabelText(stringLocalizer.localize(resubBuyLabel));
    }

    /**
     * True only when a charged purchase exists and the stored licence state passes the check; if
     * either fails, the premium title and section are not forced on.
     */
    public boolean hasPremiumAccess()
    {
        boolean hasChargedPurchase = LicenseHelper.hasChargedPurchase();
        return hasChargedPurchase && LicenseHelper.checkLicenseState(licenseState);
    }

    public void updatePremiumSection()
    {
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        // needsRenewal selects the resubscribe button text, the expiry-day label and a hidden
        // icon; otherwise the subscribe text and the plain home-page label are used.
        boolean needsRenewal = LicenseHelper.needsRenewal(licenseState);
        setPremiumLabelColor(Color.parseColor(billingConfig.getHomePageButtonLabelColorHex()));

        // button style
        if(needsRenewal) {
            setPremiumButtonText(stringLocalizer.localize(billingConfig.getResubscribeButtonText()));
        } else {
            setPremiumButtonText(stringLocalizer.localize(billingConfig.getSubscribeButtonText()));
        }

        // label text
        if(needsRenewal) {
            updateExpirationLabel();
        } else {
            setPremiumLabelText(stringLocalizer.localize(billingConfig.getHomePageButtonLabelText()));
        }

        // configure backgrounds
        if(!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
            // Background and text colour both depend on whether a background override is set,
            // falling back to the branding's enabled-button colours.
            setPremiumButtonBackground(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
        } else {
            setPremiumButtonBackground(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
        }
        if(!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
            setPremiumButtonTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
        } else {
            setPremiumButtonTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
        }

        // icon
        if (billingConfig.isHideHomePageTextIcon() || needsRenewal) {
            setPremiumTextIconVisible(false);
        } else {
            // The icon is found by drawable name at run time; an empty name leaves the icon's
            // visibility as it was.
            String iconName = billingConfig.getHomePageIconResourceName();
            if(!iconName.isEmpty())
            {
                // getIdentifier returns 0 when the app package has no drawable of that name, and
                // the icon is then hidden.
                int textIconResId = getAppContext().getResources().getIdentifier(iconName, "drawable", getAppContext().getPackageName());
                if(textIconResId == 0) {
                    setPremiumTextIconVisible(false);
                } else {
                    setPremiumTextIconVisible(true);
                    setPremiumTextIcon(textIconResId);
                }
            }
        }
    }

    /**
     * False when the billing config is missing, so in that case rebuildButtons shows the divider
     * only with premium access.
     */
    public boolean shouldShowPremiumDivider() {
        return globalConfig.getBillingConfig() != null &&
                !globalConfig.getBillingConfig().isHidePremiumDividerAfterPurchase();
    }

    /**
     * The old listener is removed before setChecked so the programmatic change does not reach it,
     * and the new one is attached only afterwards, so only later user toggles fire it; the label
     * is parsed as HTML.
     */
    public void setToggleEnabled(boolean enabled, String label, CompoundButton.OnCheckedChangeListener listener) {
        // SwitchCompat takes this padding in pixels.
        toggleEnabledSwitch.setSwitchPadding(40);
        toggleEnabledSwitch.setOnCheckedChangeListener(null);
        toggleEnabledSwitch.setChecked(enabled);
        toggleEnabledSwitch.setOnCheckedChangeListener(listener);
        toggleEnabledLabel.setText(Html.fromHtml(label));
    }

    /**
     * Reads the current view state, which onLicenseLoadingComplete samples before it changes
     * anything.
     */
    public boolean isPremiumLayoutVisible() {
        return this.premiumLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isUiReady() { return this.uiReady; }

    public boolean isWifiBoostClickable() { return featureUi.getWifiBoostFeatureUI().isClickable(); }

    /* Callback from billing */
    public void onLicenseLoadingComplete(List<ProductLicense> licenses, boolean reloadUI)
    {
        // get status before reload.
        boolean isPremium = isPremiumLayoutVisible();

        // Reset to -1 so the loop keeps the latest expiry: for example, expiries 1000 and 5000
        // leave 5000. With an empty list or only null entries it stays -1, and
        // updateExpirationLabel then skips.
        expirationMillis = -1;
        for (ProductLicense currentSubscription : licenses)
        {
            if (currentSubscription != null)
            {
                if(currentSubscription.getLicenseExpirationDate() >= expirationMillis)
                    expirationMillis = currentSubscription.getLicenseExpirationDate();
            }
        }

        updateExpirationLabel();

        // Logs the licence count, the reloadUI flag, whether the cancelled licences are empty, the
        // earlier premium visibility and the chosen expiry.
        LOGGER.warn("billing: LicenseLoadingComplete {} expired: {}, Cancelled licenses empty: {}, premium visibility: {}, licenseExpirationMillis: {}",
                licenses.size(), reloadUI, licenseState.getValue(PrefKey.CANCELLED_LICENSES).isEmpty(),
                isPremium, expirationMillis);

        // // only reload UI if expired or unlocked and not already shown.
        if((!licenseState.getValue(PrefKey.CANCELLED_LICENSES).isEmpty() || reloadUI) && !isPremium) {
            // Reached only when cancelled licences are recorded or the caller asks for a reload,
            // and only if the premium layout was hidden before this call.
            activity.reloadUI();
        }
    }

    public void setDataSaverDescription(String description) { dataSaverButton.setDescription(description); }

    public final void updateDataSaverButton(boolean featureEnabled)
    {
        dataSaverButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        dataSaverButton.setIcon(featureEnabled ? DrawableIds.data_saver_on : DrawableIds.data_saver_off);
        dataSaverButton.setTitleColor(featureEnabled);
        dataSaverButton.setFeatureEnabled(featureEnabled);
    }

    /**
     * Localizes first, then parses the result as HTML.
     */
    public void setDescriptionText(String descriptionText) { this.descriptionText.setText(Html.fromHtml(stringLocalizer.localize(descriptionText))); }
    /**
     * Also toggles descriptionLayout, which setPremiumLayoutVisible controls as well, so whichever
     * of the two runs last decides that layout's visibility.
     */
    public void setDescriptionVisible(boolean visible) {
        this.descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Restyles all four buttons without re-adding them, so visibility and order stay as
     * rebuildButtons left them.
     */
    public void updateFeatureButtons(boolean secureWifiEnabled, boolean dataSaverEnabled, boolean safeWebEnabled,
                                     boolean wifiBoostEnabled)
    {
        updateSecureWifiButton(secureWifiEnabled);
        updateDataSaverButton(dataSaverEnabled);
        updateSafeWebButton(safeWebEnabled);
        updateWifiBoostButton(wifiBoostEnabled);
    }

    /**
     * Posted through runOnUiThread, so callers may be on any thread; nothing happens if the label
     * was not found.
     */
    public void setFooterBackgroundColor(final String footerColorString) {
        if(activity != null && footerLabel != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() { footerLabel.setBackgroundColor(Color.parseColor(footerColorString)); }
            });
        }
    }

    public void setFooterText(final String footerTextString) {
        if(activity != null && footerLayout != null && footerLabel != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // An empty text hides the whole footer layout.
                    footerLayout.setVisibility(StringUtils.isEmpty(footerTextString) ? View.GONE : View.VISIBLE);
                    footerLabel.setText(Html.fromHtml(footerTextString));
                }
            });
        }
    }

    public void setPremiumEnabled(boolean enabled) {
        this.premiumEnabled = enabled;
    }

    public void setPremiumButtonBackground(int color) {
        this.premiumButton.setBackgroundColor(color);
    }

    /**
     * Static accessor for the dialog field, which stays null until showPremiumFeaturesDialog2
     * runs.
     */
    public static Dialog getPremiumDialog(CacheFrontScreen screen) { return screen.premiumDialog;}

    /**
     * Asks the client for a text colour, passing true when the branding background is not dark.
     */
    public static int resolveTextColor(ClientContext clientContext) {
        return clientContext.getTextColor(!ColorUtils.isDark(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getBackgroundColorHex())));
    }

    /**
     * The client's logo for the branding background: the variant for a dark background when the
     * background is dark. The client answers -100 when no logo (and no toolbar) is to be shown.
     */
    public static int getLogoResource(ClientContext clientContext) {
        return clientContext.getLogoResource(ColorUtils.isDark(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getBackgroundColorHex())));
    }

    /**
     * Maps a display order entry to its button unless that feature's hide flag is set; any feature
     * type outside the four cases also yields no button. In either case it throws
     * NotFoundException instead of returning null.
     */
    public CacheFrontButton findFeatureButton(String displayOrderListItem, boolean hideSecureWifi,
                                              boolean hideWifiBoost, boolean hideDataSaver, boolean hideSafeWeb) throws NotFoundException
    {
        FeatureType feature = FeatureType.fromString(displayOrderListItem);

        CacheFrontButton button = null;
        switch (feature)
        {
            case ENCRYPT:
                if (!hideSecureWifi)
                {
                    button = getFeatureButton(feature);
                    break;
                }
                break;
            case BOND:
                if (!hideWifiBoost)
                {
                    button = getFeatureButton(feature);
                    break;
                }
                break;
            case OPTIMIZE:
                if (!hideDataSaver)
                {
                    button = getFeatureButton(feature);
                    break;
                }
                break;
            case BLOCK:
                if (!hideSafeWeb)
                {
                    button = getFeatureButton(feature);
                    break;
                }
                break;
            default:
                break;
        }

        if(button == null)
        {
            throw new NotFoundException("No view for feature " + displayOrderListItem);
        }

        return button;
    }
}

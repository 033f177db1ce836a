/*
 * Gathers UI settings for a carrier hub prompt, purchase-restore and error dialogs, legal links
 * and the READ_PHONE_STATE prompt. All are plain getters and setters. The four dialog fields start
 * as SimpleDialogConfig objects built from CustomizableStrings constant names, so each dialog has
 * text keys even when config omits it. validate checks only the carrier hub prompt: once a header
 * is set, the store package and description must be set too.
 */
package com.velledex.common.config.smf;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.utils.SimpleDialogConfig;

public class SwfUiConfig implements MoboConfigBase {
    /**
     * The five carrierHub strings default to null; validate requires carrierHubStorePackage and
     * carrierHubPromptDesc only when carrierHubPromptHeader is non-blank, and never checks the
     * button text or the browser url.
     */
    private String carrierHubPromptHeader;
    private String carrierHubPromptDesc;
    private String carrierHubPromptButton;
    private String carrierHubStorePackage;
    private String carrierHubBrowserUrl;
    private boolean displayCcpa = false;

    private boolean partnerLegalWebsite = true;

    /** Whether the product description is always used for more info; false by default, can be overridden via config. */
    private boolean alwaysUseProductDescForMoreInfo = false;

    /**
     * Dialog shown on a temporary provider error: title, body and a single positive button.
     */
    private SimpleDialogConfig providerTempErrorDialog = new SimpleDialogConfig(CustomizableStrings.providerTempErrorDialogTitle.name(),
                                                                                CustomizableStrings.providerTempErrorDialogTitleBody.name(), "",
                                                                                CustomizableStrings.providerTempErrorDialogButton.name(), "");

    /**
     * Passes CustomizableStrings constant names rather than display text, in the same order as
     * providerTempErrorDialog: title key, body key, empty string, button key, empty string.
     */
    private SimpleDialogConfig noSubscriptionFoundDialog = new SimpleDialogConfig(CustomizableStrings.restorePurchasesFailedTitle.name(),
                                                                                  CustomizableStrings.restorePurchasesFailedBody.name(), "",
                                                                                  CustomizableStrings.restoreFailedButton.name(), "");

    /**
     * Uses the same restoreFailedButton key as noSubscriptionFoundDialog, but it is a separate
     * SimpleDialogConfig with its own title and body keys, so replacing one dialog in config
     * leaves the other as it is.
     */
    private SimpleDialogConfig noInAppPurchaseFoundDialog = new SimpleDialogConfig(CustomizableStrings.restoreInAppPurchaseFailedTitle.name(),
                                                                                    CustomizableStrings.restoreInAppPurchaseFailedBody.name(), "",
                                                                                    CustomizableStrings.restoreFailedButton.name(), "");

    /**
     * Takes the general promptButtonOK key for its button instead of a restore-specific one.
     */
    private SimpleDialogConfig productLoadingTimedOutDialog = new SimpleDialogConfig(CustomizableStrings.productLoadingTimedOutTitle.name(),
                                                                                     CustomizableStrings.productLoadingTimedOutBody.name(), "",
                                                                                     CustomizableStrings.promptButtonOK.name(), "");

    /**
     * Empty by default; the getter returns this array itself, not a copy, so element changes made
     * by a caller show up in later reads.
     */
    private String[] overrideSubscriptionStatusSocCodes = new String[] {};

    /**
     * Starts as an empty string rather than null, unlike the carrierHub strings, so a config that
     * omits it still gives a non-null value.
     */
    private String privacyCenterText = "";

    /**
     * Whether a web view is used for the purchasing terms and conditions.
     */
    @Deprecated
    private boolean useWebViewForPurchasingTC = true;

    /**
     * Hours between successive prompts to allow READ_PHONE_STATE.
     */
    private int promptReadPhoneStateIntervalHours = 0;

    /** Whether the READ_PHONE_STATE prompt can be cancelled. */
    private boolean isReadPhoneStatePromptCancellable = true;

    public String getCarrierHubBrowserUrl() {
        return carrierHubBrowserUrl;
    }

    public String getCarrierHubPromptButton() {
        return carrierHubPromptButton;
    }

    public String getCarrierHubPromptDesc() {
        return carrierHubPromptDesc;
    }

    public String getCarrierHubPromptHeader() {
        return carrierHubPromptHeader;
    }

    public String getCarrierHubStorePackage() {
        return carrierHubStorePackage;
    }

    public SimpleDialogConfig getNoInAppPurchaseFoundDialog() {
        return noInAppPurchaseFoundDialog;
    }

    public SimpleDialogConfig getNoSubscriptionFoundDialog() {
        return noSubscriptionFoundDialog;
    }

    public String[] getOverrideSubscriptionStatusSocCodes() {
        return overrideSubscriptionStatusSocCodes;
    }

    public String getPrivacyCenterText() {
        return privacyCenterText;
    }

    public SimpleDialogConfig getProductLoadingTimedOutDialog() {
        return productLoadingTimedOutDialog;
    }

    /**
     * @return the promptReadPhoneStateIntervalHours
     */
    public int getPromptReadPhoneStateIntervalHours() {
        // The setter accepts any int, including the default 0 and negative values, and this getter
        // returns it as stored.
        return promptReadPhoneStateIntervalHours;
    }

    /**
     * Unless a setter replaces it, this returns the instance built at field initialization, so
     * changes made through the returned reference stay in this config.
     */
    public SimpleDialogConfig getProviderTempErrorDialog() {
        return providerTempErrorDialog;
    }

    public boolean isAlwaysUseProductDescForMoreInfo() {
        return alwaysUseProductDescForMoreInfo;
    }

    public boolean isDisplayCcpa() {
        return displayCcpa;
    }

    public boolean isPartnerLegalWebsite() {
        return partnerLegalWebsite;
    }

    /** @return the isReadPhoneStatePromptCancellable */
    public boolean isReadPhoneStatePromptCancellable() {
        // Defaults to true, so the prompt counts as cancellable unless config sets false.
        return isReadPhoneStatePromptCancellable;
    }

    public boolean isUseWebViewForPurchasingTC() {
        return useWebViewForPurchasingTC;
    }

    public void setAlwaysUseProductDescForMoreInfo(boolean alwaysUseProductDescForMoreInfo) {
        this.alwaysUseProductDescForMoreInfo = alwaysUseProductDescForMoreInfo;
    }

    public void setCarrierHubBrowserUrl(String carrierHubBrowserUrl) {
        this.carrierHubBrowserUrl = carrierHubBrowserUrl;
    }

    public void setCarrierHubPromptButton(String carrierHubPromptButton) {
        this.carrierHubPromptButton = carrierHubPromptButton;
    }

    public void setCarrierHubPromptDesc(String carrierHubPromptDesc) {
        this.carrierHubPromptDesc = carrierHubPromptDesc;
    }

    public void setCarrierHubPromptHeader(String carrierHubPromptHeader) {
        this.carrierHubPromptHeader = carrierHubPromptHeader;
    }

    public void setCarrierHubStorePackage(String carrierHubStorePackage) {
        this.carrierHubStorePackage = carrierHubStorePackage;
    }

    public void setDisplayCcpa(boolean displayCcpa) {
        this.displayCcpa = displayCcpa;
    }

    public void setNoInAppPurchaseFoundDialog(SimpleDialogConfig noInAppPurchaseFoundDialog) {
        this.noInAppPurchaseFoundDialog = noInAppPurchaseFoundDialog;
    }

    public void setNoSubscriptionFoundDialog(SimpleDialogConfig noSubscriptionFoundDialog) {
        this.noSubscriptionFoundDialog = noSubscriptionFoundDialog;
    }

    public void setOverrideSubscriptionStatusSocCodes(String[] overrideSubscriptionStatusSocCodes) {
        this.overrideSubscriptionStatusSocCodes = overrideSubscriptionStatusSocCodes;
    }

    public void setPartnerLegalWebsite(boolean partnerLegalWebsite) {
        this.partnerLegalWebsite = partnerLegalWebsite;
    }

    public void setPrivacyCenterText(String privacyCenterText) {
        this.privacyCenterText = privacyCenterText;
    }

    public void setProductLoadingTimedOutDialog(SimpleDialogConfig productLoadingTimedOutDialog) {
        this.productLoadingTimedOutDialog = productLoadingTimedOutDialog;
    }

    /**
     * @param promptReadPhoneStateIntervalHours
     *            the promptReadPhoneStateIntervalHours to set
     */
    public void setPromptReadPhoneStateIntervalHours(int promptReadPhoneStateIntervalHours) {
        this.promptReadPhoneStateIntervalHours = promptReadPhoneStateIntervalHours;
    }

    public void setProviderTempErrorDialog(SimpleDialogConfig providerTempErrorDialog) {
        this.providerTempErrorDialog = providerTempErrorDialog;
    }

    /**
     * Writes the isReadPhoneStatePromptCancellable field; the setter name drops the is prefix that
     * the field and getter keep.
     */
    public void setReadPhoneStatePromptCancellable(boolean isReadPhoneStatePromptCancellable) {
        this.isReadPhoneStatePromptCancellable = isReadPhoneStatePromptCancellable;
    }

    public void setUseWebViewForPurchasingTC(boolean useWebViewForPurchasingTC) {
        this.useWebViewForPurchasingTC = useWebViewForPurchasingTC;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // isBlank treats null, empty and whitespace-only strings as blank, so a header of only
        // spaces counts as unset and skips both checks. Example: header "Get app" with package "x"
        // and desc null throws, while a null header passes even if the package and desc are null.
        if (!StringUtils.isBlank(getCarrierHubPromptHeader()) && (StringUtils.isBlank(getCarrierHubStorePackage()) || StringUtils.isBlank(getCarrierHubPromptDesc()))) {
            throw new IllegalArgumentException("Incomplete custom carrier hub prompt config");
        }
    }
}

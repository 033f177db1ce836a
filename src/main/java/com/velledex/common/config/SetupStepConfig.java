/*
 * Holds the settings of one setup wizard screen: its display text, layout flags, color overrides,
 * the action it performs, and nested configs for input, purchase, permissions and a secondary
 * step. Getters hand values back, but most text getters pass the stored value through
 * LocalizedTextConfig.get, and getImageName can swap in a per-locale override. Action and type are
 * kept as enum name strings and turned into enums by getStepAction and getType, which depend on
 * validate having accepted those names. validate runs the parent check first, then this step's own
 * rules in a fixed order, recursing into subAction and delegating to inputConfig and each
 * permissions entry.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.utilities.Platform;

import app.core.TextUtils2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class SetupStepConfig extends HexColorValidationConfig {
    /**
     * Name of a SetupWizardStepAction kept as a plain string; nothing checks it until validate,
     * and valueOf needs the exact enum spelling, such as PURCHASE.
     */
    private String action;
    /**
     * Defaults to SETUP when no setter call changes it.
     */
    private StepPhase phase = StepPhase.SETUP;
    private SetupInputConfig inputConfig;
    private boolean centerTitle = true;
    /**
     * Empty by default, so validate rejects the step unless a title or a non-empty
     * titleConditional with an other entry is supplied.
     */
    private String title = "";
    private boolean centerSubtitle = true;
    private String subtitle = "";
    /**
     * Empty by default; validate requires non-empty raw text for every step, including a nested
     * subAction.
     */
    private String buttonText = "";


    /**
     * Keys for titleConditional and subtitleConditional; validate requires any non-empty map of
     * these to hold an other entry with non-empty text, the default value its error message names.
     */
    public enum TextCondition {
        upgrade,
        subscribed,
        other
    }


    /**
     * Allowed values of the action string; PURCHASE, REQUEST_PERMISSION, OTP_VERIFICATION_MSISDN
     * and OTP_VERIFICATION_CODE each trigger extra rules in validate.
     */
    public enum SetupWizardStepAction {
        NO_ACTION,
        PROMPT_VPN,
        PROMPT_WIFI,
        OPTIMIZE_CELLULAR,
        COLLECT_USER_INFO,
        ACTIVATION_LINK,
        REQUEST_ACTIVATION_INVITE,
        CHECK_CARRIER,
        PURCHASE,
        REQUEST_PERMISSION,
        OTP_VERIFICATION_IS_SUBSCRIBER,
        OTP_VERIFICATION_MSISDN,
        OTP_VERIFICATION_RESEND,
        OTP_VERIFICATION_CODE
    }

    public enum StepPhase {
        PREREQ, SETUP
    }

    /**
     * Allowed values of the type string; in validate only DATA_COLLECTION carries an extra rule,
     * which requires an inputConfig.
     */
    public enum SetupWizardType {
        DISPLAY_ONLY,
        BOND_SETTING,
        DATA_COLLECTION,
        SAFEWEB_SETTING,
        INPUT_FIELD
    }

    /**
     * Returns the override stored under the language-country code that the global config reports
     * as the best match, or null when the map is null, no code is matched, or the map has no entry
     * for that code.
     */
    private SetupStepConfig getLocalizedOverrideConfigOrNull() {
        if(localizedOverrides == null) {
            return null;
        }

        // Resolved on each call, so the result follows whatever the global config reports at that
        // moment rather than a cached value.
        final String languageCountryCode = MoboConfigInstance.get().getLocalizedText().getBestLanguageCountryMatchOrNull();
        return languageCountryCode == null ? null : localizedOverrides.get(languageCountryCode);
    }

    private SimpleDialogConfig cancelDialogConfig;

    /**
     * Starts empty; a setter may replace it with null, which validate treats the same as an empty
     * map.
     */
    private Map<TextCondition, String> titleConditional = new HashMap<>();
    /**
     * Same shape and rule as titleConditional, except that an empty or null map is allowed even
     * when subtitle is empty.
     */
    private Map<TextCondition, String> subtitleConditional = new HashMap<>();

    private String descriptionText = "";
    private boolean centerDescription = true;
    private String descriptionIndent = "";
    private boolean showIcon = true;
    private boolean showIconBelowSubtitle = false;
    private boolean iconScaleToWidth = false;
    private boolean hideLogo = false;
    private String logoOverrideName = null;
    private String cancelButtonText = "";
    private String subActionLabelText = "";
    private String subActionButtonText = "";
    private String descriptionBottomText = "";
    private boolean centerDescriptionBottom = true;
    /**
     * Fallback returned by getImageName when no locale override supplies a non-empty name.
     */
    private String imageName = "cell_wifi";
    /**
     * Per-locale replacement configs keyed by language-country code; in this class only
     * getImageName reads them, and validate does not check the entries.
     */
    private Map<String, SetupStepConfig> localizedOverrides = new HashMap<>();
    private boolean logoScaleToWidth = false;
    private String topLogoImage = "";
    private boolean isButtonRounded = false;
    /**
     * Stored as the enum name string; the DISPLAY_ONLY default lets getType succeed without any
     * setter call.
     */
    private String type = SetupWizardType.DISPLAY_ONLY.toString();

    /* color overrides */
    private String backgroundColorHexOverride = null;
    /**
     * Each color override stays null unless set; validate matches the non-null background,
     * foreground, button, button text, cancel button text, description, input text, input
     * background and subtitle overrides against a # hex pattern.
     */
    private String foregroundColorHexOverride = null;
    private String buttonBackgroundColorHexOverride = null;
    private String buttonTextColorHexOverride = null;
    private String cancelButtonTextColorHexOverride = null;
    private String titleTextColorHexOverride = null;
    private String subTitleTextColorHexOverride = null;
    private String descriptionTextColorHexOverride = null;
    private String descriptionBottomTextColorHexOverride = null;
    private String inputTextColorHexOverride = null;
    private String inputBackgroundColorHexOverride = null;
    private String navBarBackgroundColorHexOverride = null;
    /**
     * Holds a StatusBarTextColor name, LIGHT by default; validate checks it against that enum only
     * when Platform.isApple() is true.
     */
    private String statusBarTextColorOverride = BrandingConfig.StatusBarTextColor.LIGHT.name();

    private boolean displayBeforeLicensedUI = false;

    /**
     * Name of a ProductBillingMethod as a string; required for the OTP_VERIFICATION_CODE and
     * OTP_VERIFICATION_MSISDN actions and parsed by validate whenever it is non-null.
     */
    private String otpBillingMethod;

    private boolean shouldDisplayDataUsagePermissionPrompt;
    private boolean showTestMsisdnDialog;
    /**
     * A nested step of this same class; validate requires subActionButtonText alongside it and
     * validates it fully, so it needs its own title, buttonText and action.
     */
    private SetupStepConfig subAction;
    private SetupStepPurchaseConfig purchaseConfig;
    /**
     * Must be non-null exactly when action is REQUEST_PERMISSION, as enforced near the end of
     * validate.
     */
    private SetupStepPermissionsConfig[] permissionsConfigs;

    /**
     * Starts with a default purchase config so that toString, which dereferences it, and
     * getPurchaseConfig have a value before any setter runs.
     */
    public SetupStepConfig() {
        purchaseConfig = new SetupStepPurchaseConfig();
    }

    public String getAction() {
        return action;
    }

    public String getBackgroundColorHexOverride() {
        return backgroundColorHexOverride;
    }

    public String getButtonBackgroundColorHexOverride() {
        return buttonBackgroundColorHexOverride;
    }

    /**
     * Returns the stored value passed through LocalizedTextConfig.get; validate and toString work
     * with the raw stored value, not this result.
     */
    public String getButtonText() {
        return LocalizedTextConfig.get(buttonText);
    }

    public String getButtonTextColorHexOverride() {
        return buttonTextColorHexOverride;
    }

    /**
     * Localized the same way as getButtonText; for a PURCHASE step validate requires the raw
     * stored value to be non-empty.
     */
    public String getCancelButtonText() {
        return LocalizedTextConfig.get(cancelButtonText);
    }

    public String getCancelButtonTextColorHexOverride() {
        return cancelButtonTextColorHexOverride;
    }

    public SimpleDialogConfig getCancelDialogConfig() { return cancelDialogConfig; }

    public String getDescriptionBottomText() {
        return LocalizedTextConfig.get(descriptionBottomText);
    }

    public String getDescriptionBottomTextColorHexOverride() {
        return descriptionBottomTextColorHexOverride;
    }

    public String getDescriptionIndent() {
        return descriptionIndent;
    }

    public String getDescriptionText() {
        return LocalizedTextConfig.get(descriptionText);
    }

    public String getDescriptionTextColorHexOverride() {
        return descriptionTextColorHexOverride;
    }

    public String getForegroundColorHexOverride() {
        return foregroundColorHexOverride;
    }

    /**
     * Prefers the image name of the override for the current locale and falls back to this step's
     * field when there is no match or the override's name fails TextUtils2.isNotEmpty. The
     * override resolves its own name the same way, so an override created by the constructor
     * without setImageName still carries cell_wifi and wins over this step's value.
     */
    public String getImageName() {
        // check if localized override is available
        if(localizedOverrides != null) {
            SetupStepConfig localizedOverrideSetupStep = getLocalizedOverrideConfigOrNull();
            if(localizedOverrideSetupStep != null) {
                String imageName = localizedOverrideSetupStep.getImageName();
                if(TextUtils2.isNotEmpty(imageName)) {
                    return imageName;
                }
            }
        }

        // return default value if no override is set
        return imageName;
    }

    public String getInputBackgroundColorHexOverride() {
        return inputBackgroundColorHexOverride;
    }

    public SetupInputConfig getInputConfig() {
        return inputConfig;
    }

    /*
     * returns null when no input config is set
     */
    public SetupInputConfig.SetupInputConfigField[] getRequiredInputFields() {
        if(inputConfig != null) {
            return inputConfig.getRequiredInputFields();
        }

        return null;
    }

    public String getInputTextColorHexOverride() {
        return inputTextColorHexOverride;
    }

    public String getLogoOverrideName() {
        return logoOverrideName;
    }

    public String getNavBarBackgroundColorHexOverride() {
        return navBarBackgroundColorHexOverride;
    }

    public String getOtpBillingMethod() {
        return otpBillingMethod;
    }

    public SetupStepPermissionsConfig[] getPermissionsConfigs() {
        return permissionsConfigs;
    }

    public StepPhase getPhase() {
        return phase;
    }

    public SetupStepPurchaseConfig getPurchaseConfig() { return purchaseConfig; }

    public String getStatusBarTextColorOverride() {
        return statusBarTextColorOverride;
    }

    /**
     * valueOf throws for null or for a name outside the enum; validate rejects both, so call this
     * on a validated step.
     */
    public SetupWizardStepAction getStepAction() {
        return SetupWizardStepAction.valueOf(action);
    }

    public SetupStepConfig getSubAction() {
        return subAction;
    }

    public String getSubActionButtonText() {
        return LocalizedTextConfig.get(subActionButtonText);
    }

    /**
     * Returns the stored value as is, without the LocalizedTextConfig lookup that the other text
     * getters apply.
     */
    public String getSubActionLabelText() {
        return subActionLabelText;
    }

    public String getSubTitleTextColorHexOverride() {
        return subTitleTextColorHexOverride;
    }

    public String getSubtitle() {
        return LocalizedTextConfig.get(subtitle);
    }

    /**
     * Returns the stored map itself, so changes made by the caller alter this config.
     */
    public Map<TextCondition, String> getSubtitleConditional() {
        return subtitleConditional;
    }

    public String getTitle() {
        return LocalizedTextConfig.get(title);
    }

    public Map<TextCondition, String> getTitleConditional() {
        return titleConditional;
    }

    public String getTitleTextColorHexOverride() {
        return titleTextColorHexOverride;
    }

    public String getTopLogoImage() {
        return topLogoImage;
    }

    /**
     * valueOf always converts the DISPLAY_ONLY default, and validate rejects any other non-null
     * name outside the enum.
     */
    public SetupWizardType getType() {
        return SetupWizardType.valueOf(type);
    }

    public boolean isButtonRounded() {
        return isButtonRounded;
    }

    public boolean isCenterDescription() {
        return centerDescription;
    }

    public boolean isCenterDescriptionBottom() {
        return centerDescriptionBottom;
    }

    public boolean isCenterSubtitle() {
        return centerSubtitle;
    }

    public boolean isCenterTitle() {
        return centerTitle;
    }

    public boolean isDisplayBeforeLicensedUI() {
        return displayBeforeLicensedUI;
    }

    public boolean isHideLogo() {
        return hideLogo;
    }

    public boolean isIconScaleToWidth() {
        return iconScaleToWidth;
    }

    public boolean isLogoScaleToWidth() {
        return logoScaleToWidth;
    }

    public boolean isShouldDisplayDataUsagePermissionPrompt() {
        return shouldDisplayDataUsagePermissionPrompt;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isShowIconBelowSubtitle() {
        return showIconBelowSubtitle;
    }

    public boolean isShowTestMsisdnDialog() {
        return showTestMsisdnDialog;
    }

    /**
     * Stores any string; an unknown name is reported only by validate or when getStepAction
     * throws.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setBackgroundColorHexOverride(String backgroundColorHexOverride) {
        this.backgroundColorHexOverride = backgroundColorHexOverride;
    }

    public void setButtonBackgroundColorHexOverride(String buttonBackgroundColorHexOverride) {
        this.buttonBackgroundColorHexOverride = buttonBackgroundColorHexOverride;
    }

    public void setButtonRounded(boolean buttonRounded) {
        isButtonRounded = buttonRounded;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setButtonTextColorHexOverride(String buttonTextColorHexOverride) {
        this.buttonTextColorHexOverride = buttonTextColorHexOverride;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }

    public void setCancelButtonTextColorHexOverride(String cancelButtonTextColorHexOverride) {
        this.cancelButtonTextColorHexOverride = cancelButtonTextColorHexOverride;
    }

    public void setCancelDialogConfig(SimpleDialogConfig cancelDialogConfig) { this.cancelDialogConfig = cancelDialogConfig; }

    public void setCenterDescription(boolean centerDescription) {
        this.centerDescription = centerDescription;
    }

    public void setCenterDescriptionBottom(boolean centerDescriptionBottom) {
        this.centerDescriptionBottom = centerDescriptionBottom;
    }

    public void setCenterSubtitle(boolean centerSubtitle) {
        this.centerSubtitle = centerSubtitle;
    }

    public void setCenterTitle(boolean centerTitle) {
        this.centerTitle = centerTitle;
    }

    public void setDescriptionBottomText(String descriptionBottomText) {
        this.descriptionBottomText = descriptionBottomText;
    }

    public void setDescriptionBottomTextColorHexOverride(String descriptionBottomTextColorHexOverride) {
        this.descriptionBottomTextColorHexOverride = descriptionBottomTextColorHexOverride;
    }

    public void setDescriptionIndent(String descriptionIndent) {
        this.descriptionIndent = descriptionIndent;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setDescriptionTextColorHexOverride(String descriptionTextColorHexOverride) {
        this.descriptionTextColorHexOverride = descriptionTextColorHexOverride;
    }

    public void setDisplayBeforeLicensedUI(boolean displayBeforeLicensedUI) {
        this.displayBeforeLicensedUI = displayBeforeLicensedUI;
    }

    public void setForegroundColorHexOverride(String foregroundColorHexOverride) {
        this.foregroundColorHexOverride = foregroundColorHexOverride;
    }

    public void setHideLogo(boolean hideLogo) {
        this.hideLogo = hideLogo;
    }

    public void setIconScaleToWidth(boolean iconScaleToWidth) {
        this.iconScaleToWidth = iconScaleToWidth;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setInputBackgroundColorHexOverride(String inputBackgroundColorHexOverride) {
        this.inputBackgroundColorHexOverride = inputBackgroundColorHexOverride;
    }

    public void setInputConfig(SetupInputConfig inputConfig) {
        this.inputConfig = inputConfig;
    }

    public void setInputTextColorHexOverride(String inputTextColorHexOverride) {
        this.inputTextColorHexOverride = inputTextColorHexOverride;
    }

    public void setLogoOverrideName(String logoOverrideName) {
        this.logoOverrideName = logoOverrideName;
    }

    public void setLogoScaleToWidth(boolean logoScaleToWidth) {
        this.logoScaleToWidth = logoScaleToWidth;
    }

    public void setOtpBillingMethod(String otpBillingMethod) {
        this.otpBillingMethod = otpBillingMethod;
    }

    public void setPermissionsConfigs(SetupStepPermissionsConfig[] permissionsConfigs) {
        this.permissionsConfigs = permissionsConfigs;
    }

    public void setPhase(StepPhase phase) {
        this.phase = phase;
    }

    public void setPurchaseConfig(SetupStepPurchaseConfig purchaseConfig) {
        this.purchaseConfig = purchaseConfig;
    }

    public void setShouldDisplayDataUsagePermissionPrompt(boolean shouldDisplayDataUsagePermissionPrompt) {
        this.shouldDisplayDataUsagePermissionPrompt = shouldDisplayDataUsagePermissionPrompt;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setShowIconBelowSubtitle(boolean showIconBelowSubtitle) {
        this.showIconBelowSubtitle = showIconBelowSubtitle;
    }

    public void setShowTestMsisdnDialog(boolean showTestMsisdnDialog) {
        this.showTestMsisdnDialog = showTestMsisdnDialog;
    }

    public void setStatusBarTextColorOverride(String statusBarTextColorOverride) {
        this.statusBarTextColorOverride = statusBarTextColorOverride;
    }

    public void setSubAction(SetupStepConfig subAction) {
        this.subAction = subAction;
    }

    public void setSubActionButtonText(String subActionButtonText) {
        this.subActionButtonText = subActionButtonText;
    }

    public void setSubActionLabelText(String subActionLabelText) {
        this.subActionLabelText = subActionLabelText;
    }

    public void setSubTitleTextColorHexOverride(String subTitleTextColorHexOverride) {
        this.subTitleTextColorHexOverride = subTitleTextColorHexOverride;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSubtitleConditional(Map<TextCondition, String> subtitleConditional) {
        this.subtitleConditional = subtitleConditional;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleConditional(Map<TextCondition, String> titleConditional) {
        this.titleConditional = titleConditional;
    }

    public void setTitleTextColorHexOverride(String titleTextColorHexOverride) {
        this.titleTextColorHexOverride = titleTextColorHexOverride;
    }

    public void setTopLogoImage(String topLogoImage) {
        this.topLogoImage = topLogoImage;
    }

    /**
     * No check here; validate confirms the name is a SetupWizardType when it is non-null.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Reports the raw stored text rather than the localized getter results, and calls
        // purchaseConfig.toString, so purchaseConfig must not have been set to null.
        return "Action: " + action + " Title: " + title + " Text: " + subtitle + " BTN: " + buttonText + " description: " + descriptionText
          + " cancelButtonText: " + cancelButtonText + " backgroundColorHexOverride: " + backgroundColorHexOverride
          + " backgroundColorHexOverride: " + backgroundColorHexOverride + " foregroundColorHexOverride: " + foregroundColorHexOverride
          + " titleTextColorHexOverride: " + titleTextColorHexOverride + " subTitleTextColorHexOverride: " + subTitleTextColorHexOverride
          + " descriptionTextColorHexOverride: " + descriptionTextColorHexOverride + " descriptionBottomTextColorHexOverride: " + descriptionBottomTextColorHexOverride
          + " buttonBackgroundColorHexOverride: " + buttonBackgroundColorHexOverride + " buttonTextColorHexOverride: " + buttonTextColorHexOverride
          + " cancelButtonTextColorHexOverride: " + cancelButtonTextColorHexOverride + " inputTextColorHexOverride: " + inputTextColorHexOverride
          + " inputBackgroundColorHexOverride: " + inputBackgroundColorHexOverride + " subTitleTextColorHexOverride: " + subTitleTextColorHexOverride
          + " purchaseConfig: " + purchaseConfig.toString();
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // The parent check runs first, so its failures surface before any of this step's rules;
        // each rule below throws on the first problem found.
        super.validate();
        // Title text may come from either source: title "" with an empty titleConditional throws
        // here, while title "" with titleConditional {other: "Welcome"} passes.
        if((titleConditional == null || titleConditional.isEmpty()) &&
          ((title == null) || title.isEmpty())) {
            throw new IllegalArgumentException("title and titleConditional cannot both be null or empty");
        }

        // A non-empty map also needs a non-empty other entry, so {upgrade: "Go"} alone fails here
        // even when title is set.
        if(titleConditional != null && !titleConditional.isEmpty() &&
          (!titleConditional.containsKey(TextCondition.other) ||
            TextUtils2.isEmpty2(titleConditional.get(TextCondition.other)))) {
            throw new IllegalArgumentException("Non-empty titleConditional must contain a valid default value");
        }

        if(subtitleConditional != null && !subtitleConditional.isEmpty() &&
          (!subtitleConditional.containsKey(TextCondition.other) ||
            TextUtils2.isEmpty2(subtitleConditional.get(TextCondition.other)))) {
            throw new IllegalArgumentException("Non-empty subtitleConditional must contain a valid default value");
        }

        if((buttonText == null) || buttonText.isEmpty()) {
            throw new IllegalArgumentException("buttonText cannot be null or empty");
        }

        // Checked before valueOf so a missing action gets its own message instead of the
        // invalid-name one.
        if(action == null) {
            throw new IllegalArgumentException("step must have an action");
        }

        // Parsing once inside try turns an unknown name into an IllegalArgumentException carrying
        // the bad value, which lets the switch below call valueOf again without its own handling.
        try {
            SetupWizardStepAction.valueOf(action);
        } catch(Exception e) {
            throw new IllegalArgumentException("Invalid SetupWizardStepAction=" + action, e);
        }

        // Only the two OTP actions listed need a billing method; every other action passes through
        // the switch with no check.
        switch(SetupWizardStepAction.valueOf(action)) {
            case OTP_VERIFICATION_CODE:
            case OTP_VERIFICATION_MSISDN:
                if(otpBillingMethod == null) {
                    throw new IllegalArgumentException("Billing method not set for OTP verification step");
                }

                break;
        }

        // A subAction that fails is rethrown wrapped with the original exception as cause; its own
        // subAction, if any, is validated the same way in turn.
        if(subAction != null) {
            if(StringUtils.isEmpty(subActionButtonText)) {
                throw new IllegalArgumentException("subAction must have subActionButtonText");
            }

            try {
                subAction.validate();
            } catch(Exception e) {
                throw new IllegalArgumentException("Invalid subAction", e);
            }
        }

        /* validate type */

        if(type != null) {
            // Runs only when type is non-null; a null type skips both the name check and the
            // inputConfig check.
            try {
                SetupWizardType.valueOf(type);
            } catch(Exception e) {
                throw new IllegalArgumentException("Invalid SetupWizardType=" + type, e);
            }

            // Only DATA_COLLECTION requires an inputConfig; INPUT_FIELD and the other types pass
            // with none.
            if(type.equals(SetupWizardType.DATA_COLLECTION.toString()) &&
              (inputConfig == null)) {
                throw new IllegalArgumentException("type == " + type + ", inputConfig cannot be null");
            }
        }

        // A PURCHASE step also needs non-empty raw cancelButtonText.
        if(SetupWizardStepAction.PURCHASE.name().equals(action) && TextUtils2.isEmpty2(cancelButtonText)) {
            throw new IllegalStateException("cancelButtonText cannot be empty for PURCHASE action step");
        }

        // inputConfig is validated whenever present, whatever the type.
        if(inputConfig != null) {
            inputConfig.validate();
        }

        /* colors */

        final Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}([A-Fa-f0-9]{2})?|[A-Fa-f0-9]{3})$");

        // The pattern accepts # followed by exactly 3, 6 or 8 hex digits in either case: #fff,
        // #FF0000 and #FF000080 match, while #FF00 (four digits) and FF0000 (no #) do not.
        if(backgroundColorHexOverride != null) {
            if(!pattern.matcher(backgroundColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - backgroundColorHexOverride=" + backgroundColorHexOverride + " is not valid color hex string");
            }
        }

        if(foregroundColorHexOverride != null) {
            if(!pattern.matcher(foregroundColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - foregroundColorHexOverride=" + foregroundColorHexOverride + " is not valid color hex string");
            }
        }

        if(buttonBackgroundColorHexOverride != null) {
            if(!pattern.matcher(buttonBackgroundColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - buttonBackgroundColorHexOverride=" + buttonBackgroundColorHexOverride + " is not valid color hex string");
            }
        }

        if(buttonTextColorHexOverride != null) {
            if(!pattern.matcher(buttonTextColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - buttonTextColorHexOverride=" + buttonTextColorHexOverride + " is not valid color hex string");
            }
        }

        if(cancelButtonTextColorHexOverride != null) {
            if(!pattern.matcher(cancelButtonTextColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - cancelButtonTextColorHexOverride=" + cancelButtonTextColorHexOverride + " is not valid color hex string");
            }
        }

        if(descriptionTextColorHexOverride != null) {
            if(!pattern.matcher(descriptionTextColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - descriptionTextColorHexOverride=" + descriptionTextColorHexOverride + " is not valid color hex string");
            }
        }

        if(inputTextColorHexOverride != null) {
            if(!pattern.matcher(inputTextColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - inputTextColorHexOverride=" + inputTextColorHexOverride + " is not valid color hex string");
            }
        }

        if(inputBackgroundColorHexOverride != null) {
            if(!pattern.matcher(inputBackgroundColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - inputBackgroundColorHexOverride=" + inputBackgroundColorHexOverride + " is not valid color hex string");
            }
        }

        if(subTitleTextColorHexOverride != null) {
            if(!pattern.matcher(subTitleTextColorHexOverride).matches()) {
                throw new IllegalArgumentException("SetupStepConfig" + " - subTitleTextColorHexOverride=" + subTitleTextColorHexOverride + " is not valid color hex string");
            }
        }

        /* apple platforms */

        if(Platform.isApple()) {
            // A null value skips the check, and on other platforms any value is accepted here.
            if(statusBarTextColorOverride != null) {
                if(!BrandingConfig.StatusBarTextColor.contains(statusBarTextColorOverride)) {
                    throw new IllegalArgumentException("SetupStepConfig" + " - statusBarTextColorOverride must the name of a StatusBarTextColor.");
                }
            }
        }

        /* permissions */

        if(SetupWizardStepAction.REQUEST_PERMISSION.name().equals(action)) {
            // A REQUEST_PERMISSION step needs a non-null array; an empty array passes, and null
            // elements are skipped rather than rejected.
            if(permissionsConfigs != null) {
                for(SetupStepPermissionsConfig permissionsConfig : permissionsConfigs) {
                    if(permissionsConfig != null) {
                        permissionsConfig.validate();
                    }
                }
            } else {
                throw new IllegalArgumentException("SetupStepConfig" + " - permissionsConfigs must be set for action=REQUEST_PERMISSION");
            }
        } else {
            // Any other action must leave permissionsConfigs null; even an empty array is rejected
            // here.
            if(permissionsConfigs != null) {
                throw new IllegalArgumentException("SetupStepConfig" + " - permissionsConfigs is set but action is not REQUEST_PERMISSION");
            }
        }

        /* billing */

        if(otpBillingMethod != null) {
            // Runs for every step that has a billing method, so a non-OTP step carrying a name
            // outside ProductBillingMethod still fails.
            try {
                ProductBillingMethod.valueOf(otpBillingMethod);
            } catch(Exception e) {
                throw new IllegalArgumentException("otpBillingMethod cannot be parsed: {}" + otpBillingMethod);
            }
        }
    }
}

/*
 * Holds the visual settings for one branding: many color strings in hex form, a graph series
 * palette, a few display flags and a status bar text style, each starting at a built-in default.
 * The values are plain mutable fields behind bean-style accessors that store whatever they are
 * given, so an instance can hold any string until validate runs. validate first runs the parent
 * class's checks, then requires a non-empty graph palette whose every entry passes
 * validateHexColor, and, only on Apple platforms, requires statusBarTextColor to be the exact name
 * of a StatusBarTextColor constant. The nested enum supplies both the default status bar value and
 * the lookup that check uses.
 */
package com.velledex.common.config;

import com.velledex.utilities.Platform;

/**
 * Data transfer object for branding colors and other visual customizations, for each individual branding.
 */
public class BrandingConfig extends HexColorValidationConfig {
    // Regex to validate hexcolorcodes, both 3(abc) and 6(aabbcc) digits + alpha(transparency aabbccdd)
    public static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}([A-Fa-f0-9]{2})?|[A-Fa-f0-9]{3})$";

    //// Core fields ////

    // Primary brand color
    private String mainColorHex = "#A72825";

    // Secondary brand color
    private String accentColorHex = "#000000";

    //// App Design fields ////

    // Default background color
    private String backgroundColorHex = "#FFFFFF";

    // Foreground color
    private String foregroundColorHex = "#000000";

    // Button enabled background color
    private String buttonEnabledBackgroundColorHex = "#A72825";

    // Button disabled background color
    private String buttonDisabledBackgroundColorHex = "#E0E0E0";

    // Button enabled text color
    private String buttonEnabledTextColorHex = "#FFFFFF";
    // Button background color
    private String buttonBackgroundColorHex = "#A72825";
    // Button Text
    private String buttonTextColorHex = "#FFFFFF";
    // Button Disabled text color
    private String buttonDisabledTextColorHex = "#FFFFFF";
    // Line/Divider Color
    private String foregroundLineDividerColorHex = "#E1E1E1";
    // LearnMore Text Color
    private String learnMoreTextColorHex = "#000000";

    // Notification icon color
    private String notificationIconColorHex = "#000000";

    // Background color used for secondary elements
    private String secondaryBackgroundColorHex = "#F5F5F5";

    // Text color used for secondary elements
    private String secondaryTextColorHex = "#666666";

    // Background color used for secondary page title section
    private String secondaryTitleBackgroundColorHex = "#F5F5F5";

    // Text color used for secondary page title text
    private String secondaryTitleTextColorHex = "#212121";

    /**
     * Icon and text color for foreground elements in the app bar for the home screen.
     */
    private String homeAppBarForegroundColorHex = "#212121";

    // Tab Bar background color
    private String tabBarBackgroundColorHex = "#FFFFFF";

    // Tab Bar inactive color
    private String tabBarInactiveColorHex = "#929292";

    // Tab Bar active color
    private String tabBarActiveColorHex = "#A72825";

    // Setting Active Color
    private String settingActiveColorHex = "#A72825";

    // Setting Inactive Color
    private String settingInactiveColorHex = "#888888";

    // Status Active Color
    private String statusActiveColorHex = "#009E64";

    // Status Inactive Color
    private String statusInactiveColorHex = "#FFA941";

    // Status Disabled Color
    private String statusDisabledColorHex = "#808080";

    // Graph background color
    private String graphBackgroundColorHex = "#FFFFFF";

    // Graph foreground color
    private String graphForegroundColorHex = "#707070";

    // Graph toggle active background color
    private String graphToggleActiveBackgroundColHex = "#A72825";

    // Graph toggle active text color
    private String graphToggleActiveTextColHex = "#FFFFFF";

    // Graph toggle inactive background color
    private String graphToggleInactiveBackgroundColHex = "#F5F5F5";

    // Graph toggle inactive text color
    private String graphToggleInactiveTextColHex = "#000000";

    // Graph series colors
    private String[] graphSeriesColorHexes = new String[] { "#02A2D8", "#33C67C", "#FFA40A", "#B754C9", "#E02F1E", "#A5AEB2" };

    // Show graph Y grid
    private boolean graphShowYGrid = true;

    /**
     * Home screen only - Background color for home page.
     */
    private String homeBackgroundColorHex = "#F5F5F5";

    /**
     * Home screen only - Background color for the logo area.
     */
    private String homeLogoBackgroundColorHex = "#F5F5F5";

    /**
     * Home screen only - Background color for the home page status section.
     */
    private String homeStatusBackgroundColHex = "#FFFFFF";

    /**
     * Home screen only - Background color for home page title section.
     */
    private String homeTitleBackgroundColorHex = "#F5F5F5";

    /**
     * Home screen only - Text color for home page title section.
     */
    private String homeTitleTextColorHex = "#000000";

    /**
     * Home screen only - Show line dividers for each section
     */
    private boolean showHomeLineDividers = true;

    /**
     * Feature screen only - highlight icon color.
     */
    private String featureHighlightIconColHex = "#000000";

    /**
     * Feature screen only - main stat text color.
     */
    private String featureMainStatTextColHex = "#A72825";

    /**
     * Feature screen only - highlight sub text color.
     */
    private String featureHighlightSubTextColHex = "#000000";

    /**
     * Feature screen only - highlight name text color.
     */
    private String featureHighlightNameTextColHex = "#000000";

    /**
     * Feature screen background color.
     */
    private String featureBackgroundColorHex = "#FEFEFE";

    /**
     * Feature screen only - text color for the secondary time frame.
     */
    private String featureSecondaryTimeFrameTextColHex = "#B9C9D2";

    /**
     * Feature screen only - apply the color to the feature screen stats icons.
     * Default is true.
     */
    private boolean applyColorToFeatureScreenStatsIcons = true;

    /**
     * Toggle active background color
     */
    private String toggleActiveBackgroundColorHex = "";
    /**
     * Toggle inactive background color
     */
    private String toggleInactiveBackgroundColorHex = "";
    /**
     * Toggle active text color
     */
    private String toggleActiveTextColorHex = "#000000";
    /**
     * Toggle inactive text color
     */
    private String toggleInactiveTextColorHex = "#000000";

    /**
     * Color of the Secure WiFi stats circle.
     */
    private String secureWifiStatsCircleColorHex = "#FFCC01";

    /**
     * Switch Toggle Circle enabled text color
     */
    private String switchCircleEnabledTextHex = "";

    /**
     * Switch Toggle Circle enabled color
     */
    private String switchCircleEnabledColorHex = "";

    /**
     * Switch Toggle Circle disabled color
     */
    private String switchCircleDisabledColorHex = "";

    /**
     * Switch Toggle Track enabled color
     */
    private String switchTrackEnabledColorHex = "";

    /**
     * Switch Toggle Track disabled color
     */
    private String switchTrackDisabledColorHex = "";

    /**
     * Alert dialog button text color
     */
    private String alertDialogButtonTextColorHex = "";

    /**
     * Status bar text color, the name of a StatusBarTextColor; validated on Apple platforms
     */
    private String statusBarTextColor = StatusBarTextColor.LIGHT.name();

    //// Other ////

    /**
     * Whether to override the feature status icon color. Defaults to true.
     */
    private boolean shouldOverrideFeatureStatusIconColor = true;

    /**
     * Default color for hyperlinks
     */
    private String hyperlinkTextColorHex = "#2F77D9";

    /**
     * Show the disabled status icon when disconnected. Default is false.
     */
    private boolean showDisabledIconWhenDisconnected = false;

    //// Generated Getters ////
    public String getAccentColorHex() {
        // The default '#000000' has six hex digits after '#'; HEX_PATTERN accepts exactly 3, 6 or
        // 8 digits, so '#000', '#000000' and '#000000FF' match it while '#0000' does not.
        return accentColorHex;
    }

    public String getAlertDialogButtonTextColorHex() {
        // Starts as an empty string rather than a color, so a caller that never set it gets ""
        // back and has to handle that case; validate in this class does not check this field
        // itself.
        return alertDialogButtonTextColorHex;
    }

    public String getBackgroundColorHex() {
        return backgroundColorHex;
    }

    public String getButtonBackgroundColorHex() {
        // A separate field from buttonEnabledBackgroundColorHex even though both start at
        // '#A72825'; setting one leaves the other as it was, so a branding that changes button
        // colors has to set each field the screens read.
        return buttonBackgroundColorHex;
    }

    public String getButtonDisabledBackgroundColorHex() {
        // Defaults to the light gray '#E0E0E0', the only button background default that differs
        // from the main color value.
        return buttonDisabledBackgroundColorHex;
    }

    public String getButtonDisabledTextColorHex() {
        // Starts at '#FFFFFF', the same as both buttonEnabledTextColorHex and buttonTextColorHex,
        // so disabled and enabled button text look the same until one of them is changed.
        return buttonDisabledTextColorHex;
    }

    public String getButtonEnabledBackgroundColorHex() {
        return buttonEnabledBackgroundColorHex;
    }

    public String getButtonEnabledTextColorHex() {
        return buttonEnabledTextColorHex;
    }

    public String getButtonTextColorHex() {
        // Independent of buttonEnabledTextColorHex; both default to '#FFFFFF' and neither setter
        // touches the other field.
        return buttonTextColorHex;
    }

    public String getFeatureBackgroundColorHex() {
        // The default '#FEFEFE' differs slightly from backgroundColorHex's '#FFFFFF'; the two are
        // stored and set separately.
        return featureBackgroundColorHex;
    }

    public String getFeatureHighlightIconColHex() {
        return featureHighlightIconColHex;
    }

    public String getFeatureHighlightNameTextColHex() {
        return featureHighlightNameTextColHex;
    }

    public String getFeatureHighlightSubTextColHex() {
        return featureHighlightSubTextColHex;
    }

    public String getFeatureMainStatTextColHex() {
        // Starts at '#A72825' like mainColorHex but is not derived from it, so changing the main
        // color does not change this value.
        return featureMainStatTextColHex;
    }

    public String getFeatureSecondaryTimeFrameTextColHex() {
        return featureSecondaryTimeFrameTextColHex;
    }

    public String getForegroundColorHex() {
        return foregroundColorHex;
    }

    public String getForegroundLineDividerColorHex() {
        // Holds only the divider color; whether dividers appear on the home screen is the separate
        // flag read by isShowHomeLineDividers.
        return foregroundLineDividerColorHex;
    }

    public String getGraphBackgroundColorHex() {
        return graphBackgroundColorHex;
    }

    public String getGraphForegroundColorHex() {
        return graphForegroundColorHex;
    }

    public String[] getGraphSeriesColorHexes() {
        // Returns the array the config holds, not a copy, so writing into it changes this config's
        // palette and can make a later validate fail; the default array has six entries, each a
        // six-digit hex color.
        return graphSeriesColorHexes;
    }

    public String getGraphToggleActiveBackgroundColHex() {
        // Another field that starts at '#A72825' without following mainColorHex; the matching text
        // color defaults to '#FFFFFF'.
        return graphToggleActiveBackgroundColHex;
    }

    public String getGraphToggleActiveTextColHex() {
        return graphToggleActiveTextColHex;
    }

    public String getGraphToggleInactiveBackgroundColHex() {
        return graphToggleInactiveBackgroundColHex;
    }

    public String getGraphToggleInactiveTextColHex() {
        return graphToggleInactiveTextColHex;
    }

    public String getHomeAppBarForegroundColorHex() {
        // Defaults to '#212121', the same value as secondaryTitleTextColorHex, but the two are
        // kept apart.
        return homeAppBarForegroundColorHex;
    }

    public String getHomeBackgroundColorHex() {
        // The home background, logo background and title background all start at '#F5F5F5', as
        // does secondaryBackgroundColorHex; each has its own setter and none tracks another.
        return homeBackgroundColorHex;
    }

    public String getHomeLogoBackgroundColorHex() {
        return homeLogoBackgroundColorHex;
    }

    public String getHomeStatusBackgroundColHex() {
        return homeStatusBackgroundColHex;
    }

    public String getHomeTitleBackgroundColorHex() {
        return homeTitleBackgroundColorHex;
    }

    public String getHomeTitleTextColorHex() {
        return homeTitleTextColorHex;
    }

    public String getHyperlinkTextColorHex() {
        // Defaults to '#2F77D9', a color none of the other fields start with.
        return hyperlinkTextColorHex;
    }

    public String getLearnMoreTextColorHex() {
        return learnMoreTextColorHex;
    }

    public String getMainColorHex() {
        // Six other fields also start at '#A72825' (button background, button enabled background,
        // tab bar active, setting active, feature main stat text and graph toggle active
        // background), yet each is a separate field; setMainColorHex alone does not recolor any of
        // them.
        return mainColorHex;
    }

    public String getNotificationIconColorHex() {
        return notificationIconColorHex;
    }

    public String getSecondaryBackgroundColorHex() {
        return secondaryBackgroundColorHex;
    }

    public String getSecondaryTextColorHex() {
        return secondaryTextColorHex;
    }

    public String getSecondaryTitleBackgroundColorHex() {
        return secondaryTitleBackgroundColorHex;
    }

    public String getSecondaryTitleTextColorHex() {
        return secondaryTitleTextColorHex;
    }

    public String getSecureWifiStatsCircleColorHex() {
        // Defaults to '#FFCC01', which appears in no other default.
        return secureWifiStatsCircleColorHex;
    }

    public String getSettingActiveColorHex() {
        return settingActiveColorHex;
    }

    public String getSettingInactiveColorHex() {
        return settingInactiveColorHex;
    }

    public String getSplashBackgroundColorHex() {
        // Reads a field declared after the nested enum; where a field sits in the class has no
        // effect on access, and it is set to an empty string when the object is built, so this
        // returns "" until setSplashBackgroundColorHex is called.
        return splashBackgroundColorHex;
    }

    public String getStatusActiveColorHex() {
        // The active, inactive and disabled status colors start at '#009E64', '#FFA941' and
        // '#808080' and are read and set separately.
        return statusActiveColorHex;
    }

    public String getStatusBarTextColor() {
        // Returns the stored string, "LIGHT" by default, not an enum value;
        // StatusBarTextColor.valueOf turns it into a constant but throws for any string that is
        // not an exact constant name. Off Apple platforms validate leaves this field unchecked, so
        // it may hold any value, null included.
        return statusBarTextColor;
    }

    public String getStatusDisabledColorHex() {
        return statusDisabledColorHex;
    }

    public String getStatusInactiveColorHex() {
        return statusInactiveColorHex;
    }

    public String getSwitchCircleDisabledColorHex() {
        // Like the other switch fields this starts as an empty string, not a color, and validate
        // in this class does not check it.
        return switchCircleDisabledColorHex;
    }

    public String getSwitchCircleEnabledColorHex() {
        return switchCircleEnabledColorHex;
    }

    public String getSwitchCircleEnabledTextHex() {
        return switchCircleEnabledTextHex;
    }

    public String getSwitchTrackDisabledColorHex() {
        return switchTrackDisabledColorHex;
    }

    public String getSwitchTrackEnabledColorHex() {
        return switchTrackEnabledColorHex;
    }

    public String getTabBarActiveColorHex() {
        return tabBarActiveColorHex;
    }

    public String getTabBarBackgroundColorHex() {
        return tabBarBackgroundColorHex;
    }

    public String getTabBarInactiveColorHex() {
        return tabBarInactiveColorHex;
    }

    public String getToggleActiveBackgroundColorHex() {
        // The two toggle background fields start empty while the two toggle text fields start at
        // '#000000', so a reader can get a text color with no background color set.
        return toggleActiveBackgroundColorHex;
    }

    public String getToggleActiveTextColorHex() {
        return toggleActiveTextColorHex;
    }

    public String getToggleInactiveBackgroundColorHex() {
        return toggleInactiveBackgroundColorHex;
    }

    public String getToggleInactiveTextColorHex() {
        return toggleInactiveTextColorHex;
    }

    public boolean isApplyColorToFeatureScreenStatsIcons() {
        // Defaults to true, as do graphShowYGrid, showHomeLineDividers and
        // shouldOverrideFeatureStatusIconColor.
        return applyColorToFeatureScreenStatsIcons;
    }

    public boolean isGraphShowYGrid() {
        return graphShowYGrid;
    }

    public boolean isShouldOverrideFeatureStatusIconColor() {
        // The boolean property is named shouldOverrideFeatureStatusIconColor, so the JavaBeans
        // "is" prefix turns the getter name into isShouldOverride....
        return shouldOverrideFeatureStatusIconColor;
    }

    public boolean isShowDisabledIconWhenDisconnected() {
        // The only boolean here that defaults to false.
        return showDisabledIconWhenDisconnected;
    }

    public boolean isShowHomeLineDividers() {
        return showHomeLineDividers;
    }

    //// Generated Setters ////
    public void setAccentColorHex(String accentColorHex) {
        // Stores the value as given, with no format or null check; nothing in this class looks at
        // it until validate runs.
        this.accentColorHex = accentColorHex;
    }

    public void setAlertDialogButtonTextColorHex(String alertDialogButtonTextColorHex) {
        this.alertDialogButtonTextColorHex = alertDialogButtonTextColorHex;
    }

    public void setApplyColorToFeatureScreenStatsIcons(boolean applyColorToFeatureScreenStatsIcons) {
        this.applyColorToFeatureScreenStatsIcons = applyColorToFeatureScreenStatsIcons;
    }

    public void setBackgroundColorHex(String backgroundColorHex) {
        this.backgroundColorHex = backgroundColorHex;
    }

    public void setButtonBackgroundColorHex(String buttonBackgroundColorHex) {
        this.buttonBackgroundColorHex = buttonBackgroundColorHex;
    }

    public void setButtonDisabledBackgroundColorHex(String buttonDisabledBackgroundColorHex) {
        this.buttonDisabledBackgroundColorHex = buttonDisabledBackgroundColorHex;
    }

    public void setButtonDisabledTextColorHex(String buttonDisabledTextColorHex) {
        this.buttonDisabledTextColorHex = buttonDisabledTextColorHex;
    }

    public void setButtonEnabledBackgroundColorHex(String buttonEnabledBackgroundColorHex) {
        this.buttonEnabledBackgroundColorHex = buttonEnabledBackgroundColorHex;
    }

    public void setButtonEnabledTextColorHex(String buttonEnabledTextColorHex) {
        this.buttonEnabledTextColorHex = buttonEnabledTextColorHex;
    }

    public void setButtonTextColorHex(String buttonTextColorHex) {
        this.buttonTextColorHex = buttonTextColorHex;
    }

    public void setFeatureBackgroundColorHex(String featureBackgroundColorHex) {
        this.featureBackgroundColorHex = featureBackgroundColorHex;
    }

    public void setFeatureHighlightIconColHex(String featureHighlightIconColHex) {
        this.featureHighlightIconColHex = featureHighlightIconColHex;
    }

    public void setFeatureHighlightNameTextColHex(String featureHighlightNameTextColHex) {
        this.featureHighlightNameTextColHex = featureHighlightNameTextColHex;
    }

    public void setFeatureHighlightSubTextColHex(String featureHighlightSubTextColHex) {
        this.featureHighlightSubTextColHex = featureHighlightSubTextColHex;
    }

    public void setFeatureMainStatTextColHex(String featureMainStatTextColHex) {
        this.featureMainStatTextColHex = featureMainStatTextColHex;
    }

    public void setFeatureSecondaryTimeFrameTextColHex(String featureSecondaryTimeFrameTextColHex) {
        this.featureSecondaryTimeFrameTextColHex = featureSecondaryTimeFrameTextColHex;
    }

    public void setForegroundColorHex(String foregroundColorHex) {
        this.foregroundColorHex = foregroundColorHex;
    }

    public void setForegroundLineDividerColorHex(String foregroundLineDividerColorHex) {
        this.foregroundLineDividerColorHex = foregroundLineDividerColorHex;
    }

    public void setGraphBackgroundColorHex(String graphBackgroundColorHex) {
        this.graphBackgroundColorHex = graphBackgroundColorHex;
    }

    public void setGraphForegroundColorHex(String graphForegroundColorHex) {
        this.graphForegroundColorHex = graphForegroundColorHex;
    }

    public void setGraphSeriesColorHexes(String[] graphSeriesColorHexes) {
        // Keeps the caller's array itself, not a copy, so later changes the caller makes to that
        // array show up here; null or an empty array is accepted now but makes validate throw.
        this.graphSeriesColorHexes = graphSeriesColorHexes;
    }

    public void setGraphShowYGrid(boolean graphShowYGrid) {
        this.graphShowYGrid = graphShowYGrid;
    }

    public void setGraphToggleActiveBackgroundColHex(String graphToggleActiveBackgroundColHex) {
        this.graphToggleActiveBackgroundColHex = graphToggleActiveBackgroundColHex;
    }

    public void setGraphToggleActiveTextColHex(String graphToggleActiveTextColHex) {
        this.graphToggleActiveTextColHex = graphToggleActiveTextColHex;
    }

    public void setGraphToggleInactiveBackgroundColHex(String graphToggleInactiveBackgroundColHex) {
        this.graphToggleInactiveBackgroundColHex = graphToggleInactiveBackgroundColHex;
    }

    public void setGraphToggleInactiveTextColHex(String graphToggleInactiveTextColHex) {
        this.graphToggleInactiveTextColHex = graphToggleInactiveTextColHex;
    }

    public void setHomeAppBarForegroundColorHex(String homeAppBarForegroundColorHex) {
        this.homeAppBarForegroundColorHex = homeAppBarForegroundColorHex;
    }

    public void setHomeBackgroundColorHex(String homeBackgroundColorHex) {
        this.homeBackgroundColorHex = homeBackgroundColorHex;
    }

    public void setHomeLogoBackgroundColorHex(String homeLogoBackgroundColorHex) {
        this.homeLogoBackgroundColorHex = homeLogoBackgroundColorHex;
    }

    public void setHomeStatusBackgroundColHex(String homeStatusBackgroundColHex) {
        this.homeStatusBackgroundColHex = homeStatusBackgroundColHex;
    }

    public void setHomeTitleBackgroundColorHex(String homeTitleBackgroundColorHex) {
        this.homeTitleBackgroundColorHex = homeTitleBackgroundColorHex;
    }

    public void setHomeTitleTextColorHex(String homeTitleTextColorHex) {
        this.homeTitleTextColorHex = homeTitleTextColorHex;
    }

    public void setHyperlinkTextColorHex(String hyperlinkTextColorHex) {
        this.hyperlinkTextColorHex = hyperlinkTextColorHex;
    }

    public void setLearnMoreTextColorHex(String learnMoreTextColorHex) {
        this.learnMoreTextColorHex = learnMoreTextColorHex;
    }

    public void setMainColorHex(String mainColorHex) {
        // Changes only this field; the other fields that share the '#A72825' default keep their
        // own values.
        this.mainColorHex = mainColorHex;
    }

    public void setNotificationIconColorHex(String notificationIconColorHex) {
        this.notificationIconColorHex = notificationIconColorHex;
    }

    public void setSecondaryBackgroundColorHex(String secondaryBackgroundColorHex) {
        this.secondaryBackgroundColorHex = secondaryBackgroundColorHex;
    }

    public void setSecondaryTextColorHex(String secondaryTextColorHex) {
        this.secondaryTextColorHex = secondaryTextColorHex;
    }

    public void setSecondaryTitleBackgroundColorHex(String secondaryTitleBackgroundColorHex) {
        this.secondaryTitleBackgroundColorHex = secondaryTitleBackgroundColorHex;
    }

    public void setSecondaryTitleTextColorHex(String secondaryTitleTextColorHex) {
        this.secondaryTitleTextColorHex = secondaryTitleTextColorHex;
    }

    public void setSecureWifiStatsCircleColorHex(String secureWifiStatsCircleColorHex) {
        this.secureWifiStatsCircleColorHex = secureWifiStatsCircleColorHex;
    }

    public void setSettingActiveColorHex(String settingActiveColorHex) {
        this.settingActiveColorHex = settingActiveColorHex;
    }

    public void setSettingInactiveColorHex(String settingInactiveColorHex) {
        this.settingInactiveColorHex = settingInactiveColorHex;
    }

    public void setShouldOverrideFeatureStatusIconColor(boolean shouldOverrideFeatureStatusIconColor) {
        this.shouldOverrideFeatureStatusIconColor = shouldOverrideFeatureStatusIconColor;
    }

    public void setShowDisabledIconWhenDisconnected(boolean showDisabledIconWhenDisconnected) {
        this.showDisabledIconWhenDisconnected = showDisabledIconWhenDisconnected;
    }

    public void setShowHomeLineDividers(boolean showHomeLineDividers) {
        this.showHomeLineDividers = showHomeLineDividers;
    }

    public void setSplashBackgroundColorHex(String splashBackgroundColorHex) {
        // Setting "" again restores the default; this class does not treat an empty value
        // specially.
        this.splashBackgroundColorHex = splashBackgroundColorHex;
    }

    public void setStatusActiveColorHex(String statusActiveColorHex) {
        this.statusActiveColorHex = statusActiveColorHex;
    }

    public void setStatusBarTextColor(String statusBarTextColor) {
        // Accepts any string, including null or a lowercase name such as "dark"; on Apple
        // platforms validate later rejects both, while on other platforms they pass.
        this.statusBarTextColor = statusBarTextColor;
    }

    public void setStatusDisabledColorHex(String statusDisabledColorHex) {
        this.statusDisabledColorHex = statusDisabledColorHex;
    }

    public void setStatusInactiveColorHex(String statusInactiveColorHex) {
        this.statusInactiveColorHex = statusInactiveColorHex;
    }

    public void setSwitchCircleDisabledColorHex(String switchCircleDisabledColorHex) {
        // Stored as given like every other setter; replacing the empty default is up to the
        // branding.
        this.switchCircleDisabledColorHex = switchCircleDisabledColorHex;
    }

    public void setSwitchCircleEnabledColorHex(String switchCircleEnabledColorHex) {
        this.switchCircleEnabledColorHex = switchCircleEnabledColorHex;
    }

    public void setSwitchCircleEnabledTextHex(String switchCircleEnabledTextHex) {
        this.switchCircleEnabledTextHex = switchCircleEnabledTextHex;
    }

    public void setSwitchTrackDisabledColorHex(String switchTrackDisabledColorHex) {
        this.switchTrackDisabledColorHex = switchTrackDisabledColorHex;
    }

    public void setSwitchTrackEnabledColorHex(String switchTrackEnabledColorHex) {
        this.switchTrackEnabledColorHex = switchTrackEnabledColorHex;
    }

    public void setTabBarActiveColorHex(String tabBarActiveColorHex) {
        this.tabBarActiveColorHex = tabBarActiveColorHex;
    }

    public void setTabBarBackgroundColorHex(String tabBarBackgroundColorHex) {
        this.tabBarBackgroundColorHex = tabBarBackgroundColorHex;
    }

    public void setTabBarInactiveColorHex(String tabBarInactiveColorHex) {
        this.tabBarInactiveColorHex = tabBarInactiveColorHex;
    }

    public void setToggleActiveBackgroundColorHex(String toggleActiveBackgroundColorHex) {
        this.toggleActiveBackgroundColorHex = toggleActiveBackgroundColorHex;
    }

    public void setToggleActiveTextColorHex(String toggleActiveTextColorHex) {
        this.toggleActiveTextColorHex = toggleActiveTextColorHex;
    }

    public void setToggleInactiveBackgroundColorHex(String toggleInactiveBackgroundColorHex) {
        this.toggleInactiveBackgroundColorHex = toggleInactiveBackgroundColorHex;
    }

    public void setToggleInactiveTextColorHex(String toggleInactiveTextColorHex) {
        this.toggleInactiveTextColorHex = toggleInactiveTextColorHex;
    }

    /**
     * The status bar styles the statusBarTextColor string may name; the field holds a constant's
     * name, so renaming or adding a constant changes which strings validate accepts on Apple
     * platforms and, for LIGHT, the default value.
     */
    public enum StatusBarTextColor {
        DARK, LIGHT;

        /**
         * Returns true only when name equals some constant's name exactly, case included: "DARK"
         * and "LIGHT" give true, while "Dark", "light" or " DARK" give false. Unlike valueOf it
         * never throws, and a null argument gives false.
         */
        public static boolean contains(String name) {
            // values() returns a new array on each call; with two constants the loop makes at most
            // two comparisons.
            StatusBarTextColor[] values = StatusBarTextColor.values();
            boolean contains = false;
            for (StatusBarTextColor value : values) {
                // The call is made on the constant's name, never on the argument, so a null
                // argument reaches equals as a parameter and yields false instead of a
                // NullPointerException.
                if (value.name().equals(name)) {
                    contains = true;
                    // Constant names are unique, so stopping at the first match cannot change the
                    // result.
                    break;
                }
            }
            return contains;
        }
    }

    //// Logic ////
    // Splash screen background color, empty by default
    private String splashBackgroundColorHex = "";

    /**
     * Overrides the parent's check; IllegalArgumentException is unchecked, so callers are not
     * forced to catch it, and the first failed check ends the call.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Runs the parent's checks first, so an error found there is thrown before anything below
        // runs and hides any later problem.
        super.validate();
        // The null test comes first so length is never read on null; the empty test is needed
        // because a loop over zero entries would pass without checking anything.
        if (graphSeriesColorHexes == null || graphSeriesColorHexes.length == 0) {
            throw new IllegalArgumentException("BrandingConfig - item=graphSeriesColorHex is missing or empty");
        }
        // Entries are checked in order and the first failing one stops validation, so later bad
        // entries go unreported; a null entry is passed along like any other.
        for (String color : graphSeriesColorHexes) {
            // getClass().getName() gives the runtime class's full name, so a subclass instance
            // reports its own class name, while a plain instance reports
            // "com.velledex.common.config.BrandingConfig".
            validateHexColor(getClass().getName(), "graphSeriesColorHexes", color);
        }
        // The status bar check runs only when Platform.isApple() is true; on any other platform
        // statusBarTextColor is not checked at all.
        if (Platform.isApple()) {
            // Checked separately so null gets its own message; contains(null) would return false
            // and report the other error.
            if (statusBarTextColor == null) throw new IllegalArgumentException("BrandingConfig - statusBarTextColor cannot be null");
            // With the default "LIGHT" this passes; "light" or "Light" fail because the lookup is
            // case-sensitive.
            if (!StatusBarTextColor.contains(statusBarTextColor)) {
                throw new IllegalArgumentException("BrandingConfig - statusBarTextColor must the name of a StatusBarTextColor.");
            }
        }
    }
}

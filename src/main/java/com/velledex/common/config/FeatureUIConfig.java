/*
 * Holds the settings a mobile app UI reads to decide which features appear, in what order, and
 * with what text, links and toggles. Ordering comes from the displayOrder map of feature wire
 * names to integer positions: negative positions hide a feature, and the rest are sorted by value
 * to give a name array, a FeatureType list, or rank lookups. Each FeatureType is mapped by a
 * switch to one nested per-feature config object, whose text getters pass stored keys through
 * LocalizedTextConfig.get, so most defaults are key names rather than finished text. The static
 * helpers read the global instance from MoboConfigInstance rather than the object they are called
 * on, and validate checks the whole setup.
 */
package com.velledex.common.config;

import app.core.FeatureType;
import app.core.MapUtils;
import app.core.Preconditions2;
import app.dns2.ProxyApi;
import app.stats.Period;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Every field starts with a default, so an instance built by the no-argument constructor with only
 * some setters called still returns an object for each of the six switch cases in
 * getFeatureUIConfig.
 */
public class FeatureUIConfig implements MoboConfigBase {

    // disables the new UI and reverts to the old UI
    private boolean showOldUi = false;

    private boolean hideSplashScreen = false;

    private SecureWifiFeatureUIConfig secureWifiFeatureUI = new SecureWifiFeatureUIConfig();

    private DataDoubleFeatureUIConfig dataDoublerFeatureUI = new DataDoubleFeatureUIConfig();

    private SafeWebFeatureUIConfig safeWebFeatureUI = new SafeWebFeatureUIConfig();

    private WifiBoostFeatureUIConfig wifiBoostFeatureUI = new WifiBoostFeatureUIConfig();

    private ZtnaFeatureUIConfig ztnaFeatureUIConfig = new ZtnaFeatureUIConfig();

    /**
     * These literal strings still go through LocalizedTextConfig.get when read, like the key names
     * used by the other configs; description, screen title, verb and adjective start as null.
     */
    private HomeUIConfig homeFeatureUI = new HomeUIConfig("Home", "Home", null, null, null, "http://www.company.example", null, null);

    /**
     * Keys are FeatureType.toString() values, and getDisplayOrderAsUIFeatureList parses them back
     * with FeatureType.fromWireName, so the two must agree for each feature. Values are positions,
     * and a negative one hides that feature. HOME has no entry, so by default it is neither
     * counted nor placed in the ordered list.
     */
    private Map<String, Integer> displayOrder = new HashMap<String, Integer>() {{
        put(FeatureType.ENCRYPT.toString(), 0);
        put(FeatureType.BOND.toString(), 1);
        put(FeatureType.OPTIMIZE.toString(), 2);
        put(FeatureType.BLOCK.toString(), 3);
        put(FeatureType.ZTNA.toString(), 4);
    }};

    private boolean promptWhenNotificationPermissionIsDeclined = false;

    private boolean showHomeStatusFooter = false;
    private boolean hideMainSwitchWithoutLicense = false;

    private boolean showAsHomeOnly = false;

    private boolean showGlobalEnabledToggle = true;
    private boolean showFeatureEnabledToggles = true;

    /**
     * validate passes this to Period.fromDays, so any value set later must be a day count that
     * maps to a Period.
     */
    private Integer numMainFeatureStatsDays = Period.DAILY.getDays();


    public FeatureUIConfig() {
    }

    /**
     * Any NotFoundException from getConfig comes only from a slot a setter has made null; it is
     * rethrown unchecked, so callers need no try block.
     */
    public static String getFeatureDescription(FeatureType feature) {
        try {
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getDescription();
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFeatureDisplayName(FeatureType feature) {
        try {
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getFeatureName();
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike the sibling helpers, a missing config yields null here instead of an exception, so
     * callers must handle null.
     */
    public static String getFeatureHomeStatusTitle(FeatureType feature) {
        try {
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getFeatureHomeStatusTitle();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Uses the screen title when StringUtils.isNotBlank accepts it, and otherwise falls back to the feature
     * title.
     */
    public static String getFeatureScreenTitle(FeatureType feature) {
        BaseFeatureUIConfig config;
        try {
            config = MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature);
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }

        // The title has already been through LocalizedTextConfig.get; if it comes back blank or
        // null, for example when the screen-title key resolves to empty text, the feature title is
        // returned.
        String title = config.getFeatureScreenTitle();
        if (StringUtils.isNotBlank(title)) {
            return title;
        }

        return config.getFeatureTitle();
    }

    public static String getFeatureTitle(FeatureType feature) {
        try {
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getFeatureTitle();
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getFeatureVerb(FeatureType feature) {
        try {
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getVerb();
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The URL is returned as stored, not localized. Only a missing config falls back to the global
     * external-links website; a config whose url is null returns null.
     */
    public static String getFeatureWebsite(FeatureType feature) {
        try {
            return MoboConfigInstance.get().getGlobal().getFeatureUI().getConfig(feature).getUrl();
        } catch (NotFoundException e) {
            return MoboConfigInstance.get().getGlobal().getExternalLinks().getWebsite();
        }
    }

    /**
     * Changes the first list in place and removes every element, duplicates included, that is
     * contained in featuresB; featuresB itself is not modified. Each contains call scans the
     * second list, so the cost grows with the product of the two sizes.
     */
    public static void removeMatchingFeatures(List<FeatureType> features, List<FeatureType> featuresB) {
        features.removeIf(new Predicate<FeatureType>() {
            @Override
            public boolean test(FeatureType f) {
                return featuresB.contains(f);
            }
        });
    }

    /**
     * Turns a null slot into a checked exception. A feature with no switch case never reaches the
     * null check, because getFeatureUIConfig throws IllegalStateException from its default branch
     * first.
     */
    public BaseFeatureUIConfig getConfig(FeatureType feature) throws NotFoundException {
        BaseFeatureUIConfig config = getFeatureUIConfig(feature);
        if (config == null)
            throw new NotFoundException("No config for feature=" + feature);

        return config;
    }

    /**
     * All selection work is done by FeatureManager.getActiveFeaturesFor; the last argument is
     * always true here, and no field of this object is passed along.
     */
    public List<FeatureType> getCurrentlyActiveAndEnabledFeaturesInDisplayOrderUIFeatureList(FeatureManager mgr, ConnectionType connectionType, boolean homeScreenOnly) {
        return FeatureManager.getActiveFeaturesFor(mgr, connectionType, homeScreenOnly, true);
    }

    public DataDoubleFeatureUIConfig getDataDoublerFeatureUI() {
        return dataDoublerFeatureUI;
    }

    public Map<String, Integer> getDisplayOrder() {
        return displayOrder;
    }

    /**
     * The result follows getDisplayOrderList, so hidden features are left out and the list index
     * is each feature's rank. A name that fromWireName rejects aborts the whole call with
     * IllegalStateException.
     */
    public List<FeatureType> getDisplayOrderAsUIFeatureList() {
        List<FeatureType> displayOrderList = new ArrayList<FeatureType>();
        for (String featureName : getDisplayOrderList()) {
            try {
                displayOrderList.add(FeatureType.fromWireName(featureName));
            } catch (Exception e) {
                throw new IllegalStateException("FeatureUIConfig.getDisplayOrderAsUIFeatureList() feature name invalid=" + featureName);
            }
        }
        return displayOrderList;
    }

    public String[] getDisplayOrderList() {

        // Builds a filtered copy so the stored map is never changed by this call.
        Map<String, Integer> activeDisplayOrder = new HashMap<String, Integer>();

        if ((null != displayOrder) && !displayOrder.isEmpty()) {

            for (Map.Entry<String, Integer> featureToIndex : displayOrder.entrySet()) {
                String featureName = featureToIndex.getKey();
                int index = featureToIndex.getValue();
                // Negative positions are dropped here, which is what hides a feature from the
                // ordered array and from the methods built on it.
                if (index >= 0) {
                    activeDisplayOrder.put(featureName, index);
                }
            }
        }

        // Array indexes are ranks, not the stored numbers: with ENCRYPT=0, BOND=-1 and BLOCK=7,
        // only two names survive, so BLOCK ends up at array index 0 or 1. Because the map and the
        // sort are rebuilt on each call, each caller of this method pays for the filtering and
        // sorting again.
        Map<String, Integer> m = MapUtils.sortByValue(activeDisplayOrder);

        return m.keySet().toArray(new String[0]);
    }

    /**
     * Unlike getDisplayOrderList, this copies every entry, negative positions included, so hidden
     * features appear here with their negative value.
     */
    public Map<FeatureType, Integer> getDisplayOrderMapWithUIFeature() {
        Map<FeatureType, Integer> displayOrderWithUIFeature = new HashMap<>();

        for (String featureName : displayOrder.keySet()) {
            try {
                displayOrderWithUIFeature.put(FeatureType.fromWireName(featureName), displayOrder.get(featureName));
            } catch (NotFoundException nfe) {
                throw new IllegalStateException("FeatureUIConfig.getDisplayOrderAsUIFeatureList() feature name invalid=" + featureName);
            }
        }

        return displayOrderWithUIFeature;
    }

    /**
     * The position is a rank among displayed features, so it must lie between zero and the
     * displayed count minus one; an index outside that range throws ArrayIndexOutOfBoundsException
     * from the array access, which is not caught.
     */
    public FeatureType getFeatureAtPosition(int position) {
        String[] features = getDisplayOrderList();
        try {
            return FeatureType.fromWireName(features[position]);
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives a rank, not the stored value: with the default map, BLOCK gives 3 and ZTNA gives 4. A
     * feature that is hidden or has no key gives -1.
     */
    public int getFeaturePosition(FeatureType feature) {

        String[] features = getDisplayOrderList();
        int i = 0;
        for (String s : features) {
            // The match uses toString on the feature, the same form as the keys in displayOrder.
            if (feature.toString().equals(s)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the stored object itself, so changes made through it change this config. Switching
     * on a null feature throws NullPointerException, as Java requires for an enum switch.
     */
    public BaseFeatureUIConfig getFeatureUIConfig(FeatureType feature) {
        switch (feature) {
        case ENCRYPT:
            return secureWifiFeatureUI;
        case OPTIMIZE:
            return dataDoublerFeatureUI;
        case BLOCK:
            return safeWebFeatureUI;
        case BOND:
            return wifiBoostFeatureUI;
        case ZTNA:
            return ztnaFeatureUIConfig;
        case HOME:
            return homeFeatureUI;

        default:
            throw new IllegalStateException("Invalid feature=" + feature);
        }
    }

    public Integer getNumMainFeatureStatsDays() {
        return numMainFeatureStatsDays;
    }

    /**
     * Counts only entries whose position is non-null and zero or above; the default map gives 5.
     * Null positions are skipped here.
     */
    public int getNumberFeaturesDisplayed() {
        int numFeaturesUI = 0;

        if ((null != displayOrder) && !displayOrder.isEmpty()) {
            for (Map.Entry<String, Integer> featureToIndex : displayOrder.entrySet()) {
                Integer index = featureToIndex.getValue();

                if ((index == null) || (index < 0)) {
                    continue;
                }

                // Otherwise, this feature is considered displayed!
                ++numFeaturesUI;
            }
        }
        return numFeaturesUI;
    }

    public SafeWebFeatureUIConfig getSafeWebFeatureUI() {
        return safeWebFeatureUI;
    }

    public SecureWifiFeatureUIConfig getSecureWifiFeatureUI() {
        return secureWifiFeatureUI;
    }

    public WifiBoostFeatureUIConfig getWifiBoostFeatureUI() {
        return wifiBoostFeatureUI;
    }

    public ZtnaFeatureUIConfig getZtnaFeatureUIConfig() {
        return ztnaFeatureUIConfig;
    }

    /**
     * check if this feature is allowed to be displayed in the mobile app UI or not
     *
     * @param feature Feature to check
     * @return true if displayed
     */
    @Deprecated
    public boolean isFeatureDisplayed(FeatureType feature) {
        // A direct key lookup using toString, so, unlike getFeaturePosition, it needs no sort; a
        // null or negative position counts as not displayed.
        Integer index = displayOrder.get(feature.toString());

        return ((index != null) && (index >= 0));
    }

    public boolean isHideMainSwitchWithoutLicense() {
        return hideMainSwitchWithoutLicense;
    }

    public boolean isHideSplashScreen() {
        return hideSplashScreen;
    }

    public boolean isPromptWhenNotificationPermissionIsDeclined() {
        return promptWhenNotificationPermissionIsDeclined;
    }

    public boolean isShowAsHomeOnly() {
        return showAsHomeOnly;
    }

    public boolean isShowFeatureEnabledToggles() {
        return showFeatureEnabledToggles;
    }

    public boolean isShowGlobalEnabledToggle() {
        return showGlobalEnabledToggle;
    }

    public boolean isShowHomeStatusFooter() {
        return showHomeStatusFooter;
    }

    public boolean isShowOldUi() {
        return showOldUi;
    }

    public void setDataDoublerFeatureUI(DataDoubleFeatureUIConfig dataDoublerFeatureUI) {
        this.dataDoublerFeatureUI = dataDoublerFeatureUI;
    }

    public void setDisplayOrder(Map<String, Integer> displayOrder) {
        // The map is stored as given, not copied, so later changes the caller makes to it also
        // change the display order read here.
        Preconditions2.checkArgument(displayOrder != null);
        this.displayOrder = displayOrder;
    }

    public void setHideMainSwitchWithoutLicense(boolean hideMainSwitchWithoutLicense) {
        this.hideMainSwitchWithoutLicense = hideMainSwitchWithoutLicense;
    }

    public void setHideSplashScreen(boolean hideSplashScreen) {
        this.hideSplashScreen = hideSplashScreen;
    }

    /**
     * Not checked here; only validate checks it, through Period.fromDays.
     */
    public void setNumMainFeatureStatsDays(Integer numMainFeatureStatsDays) {
        this.numMainFeatureStatsDays = numMainFeatureStatsDays;
    }

    public void setPromptWhenNotificationPermissionIsDeclined(boolean promptWhenNotificationPermissionIsDeclined) {
        this.promptWhenNotificationPermissionIsDeclined = promptWhenNotificationPermissionIsDeclined;
    }

    public void setSafeWebFeatureUI(SafeWebFeatureUIConfig safeWebFeatureUI) {
        this.safeWebFeatureUI = safeWebFeatureUI;
    }

    public void setSecureWifiFeatureUI(SecureWifiFeatureUIConfig secureWifiFeatureUI) {
        this.secureWifiFeatureUI = secureWifiFeatureUI;
    }

    public void setShowAsHomeOnly(boolean showAsHomeOnly) {
        this.showAsHomeOnly = showAsHomeOnly;
    }

    public void setShowFeatureEnabledToggles(boolean showFeatureEnabledToggles) {
        this.showFeatureEnabledToggles = showFeatureEnabledToggles;
    }

    public void setShowGlobalEnabledToggle(boolean showGlobalEnabledToggle) {
        this.showGlobalEnabledToggle = showGlobalEnabledToggle;
    }

    public void setShowHomeStatusFooter(boolean showHomeStatusFooter) {
        this.showHomeStatusFooter = showHomeStatusFooter;
    }

    public void setShowOldUi(boolean showOldUi) {
        this.showOldUi = showOldUi;
    }

    public void setWifiBoostFeatureUI(WifiBoostFeatureUIConfig wifiBoostFeatureUI) {
        this.wifiBoostFeatureUI = wifiBoostFeatureUI;
    }

    public void setZtnaFeatureUIConfig(ZtnaFeatureUIConfig ztnaFeatureUIConfig) {
        this.ztnaFeatureUIConfig = ztnaFeatureUIConfig;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Walks every FeatureType. A null slot gives IllegalArgumentException; a value with no
        // switch case instead leaves with the IllegalStateException thrown by getFeatureUIConfig.
        for (FeatureType feature : FeatureType.values()) {
            try {
                getConfig(feature);
            } catch (NotFoundException e) {
                throw new IllegalArgumentException("No config for feature " + feature);
            }
        }

        // At least one entry must have a non-null, non-negative position, otherwise the UI would
        // have nothing to show.
        if ((displayOrder == null) || (getNumberFeaturesDisplayed() == 0)) {
            throw new IllegalArgumentException("No displayed features");
        }

        // Check that all feature names in the display order are valid
        for (String name : displayOrder.keySet()) {
            try {
                // Only the thrown exception matters here; the parsed value is not used.
                FeatureType.fromWireName(name);
            } catch (NotFoundException e) {
                throw new IllegalArgumentException("Invalid feature: " + name);
            }
        }

        // The return value is ignored; the call serves as the check that the configured day count
        // maps to a Period.
        Period.fromDays(numMainFeatureStatsDays);
    }

    /**
     * Shared shape of each feature's UI settings. Text fields hold lookup keys that each getter
     * resolves through LocalizedTextConfig.get on every read, while url and the boolean flags are
     * returned as stored. Subclasses supply the feature's default keys through the eight-argument
     * constructor and override getUIFeature.
     */
    public static class BaseFeatureUIConfig implements MoboConfigBase {

        private boolean isClickable = true;

        private String description = null;

        private boolean hideDescOnHome = true;

        private boolean hideDescOnFeaturePage = false;

        /**
         * The default is the enum constant's name, used as a key that getEnabledButtonText
         * resolves, not as display text.
         */
        private String enabledButtonText = LocalizedTextConfig.CustomizableStrings.enabledButtonText.name();

        private String disabledButtonText = LocalizedTextConfig.CustomizableStrings.disabledButtonText.name();

        private boolean usesWiFi = false;

        private String url = null;

        private boolean hideAppBarInfo = false;

        private boolean hideAppBarSettings = false;

        private boolean hideSettingsLearnMore = false;

        private boolean hideHighlightCardSubValue = false;

        private String featureTitle;

        private String featureName;

        private String featureHomeStatusTitle;

        private String featureScreenTitle;

        private String verb;

        private String adjective;

        /**
         * Leaves title, name, status title, screen title, verb and adjective null, so their
         * getters pass null to LocalizedTextConfig.get.
         */
        public BaseFeatureUIConfig() {
        }

        /**
         * Argument order is title, name, home status title, screen title, description, url, verb,
         * adjective; each subclass call below relies on that order.
         */
        public BaseFeatureUIConfig(String featureTitle, String featureName, String featureHomeStatusTitle, String featureScreenTitle,
                               String description, String url, String verb, String adjective) {
            this.featureTitle = featureTitle;
            this.featureName = featureName;
            this.featureHomeStatusTitle = featureHomeStatusTitle;
            this.featureScreenTitle = featureScreenTitle;

            this.description = description;
            this.url = url;
            this.verb = verb;
            this.adjective = adjective;
        }

        public String getAdjective() {
            return LocalizedTextConfig.get(adjective);
        }

        public String getDescription() {
            return LocalizedTextConfig.get(description);
        }

        public String getDisabledButtonText() {
            return LocalizedTextConfig.get(disabledButtonText);
        }

        public String getEnabledButtonText() {
            return LocalizedTextConfig.get(enabledButtonText);
        }

        public String getFeatureHomeStatusTitle() {
            return LocalizedTextConfig.get(featureHomeStatusTitle);
        }

        public String getFeatureName() {
            return LocalizedTextConfig.get(featureName);
        }

        public String getFeatureScreenTitle() {
            return LocalizedTextConfig.get(featureScreenTitle);
        }

        public String getFeatureTitle() {
            return LocalizedTextConfig.get(featureTitle);
        }

        /**
         * Each of the five subclasses overrides this and returns the same FeatureType whose switch
         * case in getFeatureUIConfig returns that object, so calling it on a plain base instance
         * is an error.
         */
        public FeatureType getUIFeature() {
            throw new IllegalStateException("Method should be overridden for this class=" + this.getClass().getSimpleName());
        }

        /**
         * The only text getter that skips LocalizedTextConfig, so whatever is stored is returned
         * unchanged.
         */
        public String getUrl() {
            return url;
        }

        /**
         * No setter writes usesWiFi, so this is false for the base, optimize, home and ZTNA
         * configs; the block, encrypt and bond subclasses override it to return true.
         */
        public boolean getUsesWiFi() {
            return usesWiFi;
        }

        public String getVerb() {
            return LocalizedTextConfig.get(verb);
        }

        public boolean isClickable() {
            return isClickable;
        }

        public boolean isHideAppBarInfo() {
            return hideAppBarInfo;
        }

        public boolean isHideAppBarSettings() {
            return hideAppBarSettings;
        }

        public boolean isHideDescOnFeaturePage() {
            return hideDescOnFeaturePage;
        }

        public boolean isHideDescOnHome() {
            return hideDescOnHome;
        }

        public boolean isHideHighlightCardSubValue() {
            return hideHighlightCardSubValue;
        }

        public boolean isHideSettingsLearnMore() {
            return hideSettingsLearnMore;
        }

        /**
         * Both conditions must hold. When hideAppBarSettings is true, the && short-circuits and
         * proxyApi is not consulted.
         */
        public boolean isShowAppBarSettings(ProxyApi proxyApi) {
            return !hideAppBarSettings && proxyApi.isAvailable();
        }

        public void setAdjective(String adjective) {
            this.adjective = adjective;
        }

        public void setClickable(boolean isClickable) {
            this.isClickable = isClickable;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setDisabledButtonText(String disabledButtonText) {
            this.disabledButtonText = disabledButtonText;
        }

        public void setEnabledButtonText(String enabledButtonText) {
            this.enabledButtonText = enabledButtonText;
        }

        public void setFeatureHomeStatusTitle(String featureHomeStatusTitle) {
            this.featureHomeStatusTitle = featureHomeStatusTitle;
        }

        public void setFeatureName(String featureName) {
            this.featureName = featureName;
        }

        public void setFeatureScreenTitle(String featureScreenTitle) {
            this.featureScreenTitle = featureScreenTitle;
        }

        public void setFeatureTitle(String featureTitle) {
            this.featureTitle = featureTitle;
        }

        public void setHideAppBarInfo(boolean hideAppBarInfo) {
            this.hideAppBarInfo = hideAppBarInfo;
        }

        public void setHideAppBarSettings(boolean hideAppBarSettings) {
            this.hideAppBarSettings = hideAppBarSettings;
        }

        public void setHideDescOnFeaturePage(boolean hideDescOnFeaturePage) {
            this.hideDescOnFeaturePage = hideDescOnFeaturePage;
        }

        public void setHideDescOnHome(boolean hideDescOnHome) {
            this.hideDescOnHome = hideDescOnHome;
        }

        public void setHideHighlightCardSubValue(boolean hideHighlightCardSubValue) {
            this.hideHighlightCardSubValue = hideHighlightCardSubValue;
        }

        public void setHideSettingsLearnMore(boolean hideSettingsLearnMore) {
            this.hideSettingsLearnMore = hideSettingsLearnMore;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setVerb(String verb) {
            this.verb = verb;
        }

        /**
         * Nothing to check at this level; subclasses inherit this empty check.
         */
        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    /**
     * Optimize feature settings: the base text defaults plus two flags for hiding individual
     * settings rows.
     */
    public static class DataDoubleFeatureUIConfig extends BaseFeatureUIConfig {

        private boolean hideSettingDataSavingsLevel = false;

        private boolean hideSettingCacheUsage = false;

        public DataDoubleFeatureUIConfig() {
            // Every argument except the URL is a CustomizableStrings constant name, which the
            // inherited getters resolve through LocalizedTextConfig.
            super(LocalizedTextConfig.CustomizableStrings.optimizeFeatureTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.optimizeFeatureName.name(),
                    LocalizedTextConfig.CustomizableStrings.optimizeFeatureHomeStatusTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.optimizeFeatureScreenTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.optimizeFeatureDescription.name(),
                    "http://www.company.example/optimize",
                    LocalizedTextConfig.CustomizableStrings.featurePresentVerbOptimize.name(),
                    LocalizedTextConfig.CustomizableStrings.featureAdjectiveOptimize.name());
        }

        @Override
        public FeatureType getUIFeature() {
            return FeatureType.OPTIMIZE;
        }

        public boolean isHideSettingCacheUsage() {
            return hideSettingCacheUsage;
        }

        public boolean isHideSettingDataSavingsLevel() {
            return hideSettingDataSavingsLevel;
        }

        public void setHideSettingCacheUsage(boolean hideSettingCacheUsage) {
            this.hideSettingCacheUsage = hideSettingCacheUsage;
        }

        public void setHideSettingDataSavingsLevel(boolean hideSettingDataSavingsLevel) {
            this.hideSettingDataSavingsLevel = hideSettingDataSavingsLevel;
        }
    }

    /**
     * The no-argument constructor leaves every text field null; FeatureUIConfig builds its home
     * entry with the eight-argument constructor instead.
     */
    public static class HomeUIConfig extends BaseFeatureUIConfig {

        public HomeUIConfig() {
        }

        @Override
        public FeatureType getUIFeature() {
            return FeatureType.HOME;
        }

        public HomeUIConfig(String featureTitle, String featureName, String featureHomeStatusTitle, String featureScreenTitle,
                            String description, String url, String verb, String adjective) {
            super(featureTitle, featureName, featureHomeStatusTitle, featureScreenTitle,
                    description, url, verb, adjective);

        }
    }

    /**
     * Block feature settings: beyond the base fields it stores five extra label keys, each
     * resolved through LocalizedTextConfig.get when read, plus one flag for hiding the protection
     * level setting.
     */
    public static class SafeWebFeatureUIConfig extends BaseFeatureUIConfig {

        /**
         * Starts as the enum constant's name, a key rather than display text, like the other four
         * label fields.
         */
        private String protectionLevelLabel = LocalizedTextConfig.CustomizableStrings.protectionLevelLabel.name();

        private String protectionLevelValuePrefix = LocalizedTextConfig.CustomizableStrings.protectionLevelValuePrefix.name();

        private String categoriesDialogTitle = LocalizedTextConfig.CustomizableStrings.categoriesDialogTitle.name();

        private String internetSecurityLabel = LocalizedTextConfig.CustomizableStrings.internetSecurityLabel.name();

        private String itemsBlockedSuffix = LocalizedTextConfig.CustomizableStrings.itemsBlockedSuffix.name();

        private boolean hideSettingProtectionLevel = false;

        public SafeWebFeatureUIConfig() {
            super(LocalizedTextConfig.CustomizableStrings.blockFeatureTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.blockFeatureName.name(),
                    LocalizedTextConfig.CustomizableStrings.blockFeatureHomeStatusTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.blockFeatureScreenTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.blockFeatureDescription.name(),
                    "https://docs.google.com/gview?embedded=true&url=http://www.company.example/wp/wp-content/uploads/2017/05/product-block-datasheet-2017q2.pdf",
                    LocalizedTextConfig.CustomizableStrings.featurePresentVerbBlock.name(),
                    LocalizedTextConfig.CustomizableStrings.featureAdjectiveBlock.name());
        }

        public String getCategoriesDialogTitle() {
            return LocalizedTextConfig.get(categoriesDialogTitle);
        }

        public String getInternetSecurityLabel() {
            return LocalizedTextConfig.get(internetSecurityLabel);
        }

        public String getItemsBlockedSuffix() {
            return LocalizedTextConfig.get(itemsBlockedSuffix);
        }

        public String getProtectionLevelLabel() {
            return LocalizedTextConfig.get(protectionLevelLabel);
        }

        public String getProtectionLevelValuePrefix() {
            return LocalizedTextConfig.get(protectionLevelValuePrefix);
        }

        @Override
        public FeatureType getUIFeature() {
            return FeatureType.BLOCK;
        }

        public boolean isHideSettingProtectionLevel() {
            return hideSettingProtectionLevel;
        }

        public void setCategoriesDialogTitle(String categoriesDialogTitle) {
            this.categoriesDialogTitle = categoriesDialogTitle;
        }

        public void setHideSettingProtectionLevel(boolean hideSettingProtectionLevel) {
            this.hideSettingProtectionLevel = hideSettingProtectionLevel;
        }

        public void setInternetSecurityLabel(String internetSecurityLabel) {
            this.internetSecurityLabel = internetSecurityLabel;
        }

        public void setItemsBlockedSuffix(String itemsBlockedSuffix) {
            this.itemsBlockedSuffix = itemsBlockedSuffix;
        }

        public void setProtectionLevelLabel(String protectionLevelLabel) {
            this.protectionLevelLabel = protectionLevelLabel;
        }

        public void setProtectionLevelValuePrefix(String protectionLevelValuePrefix) {
            this.protectionLevelValuePrefix = protectionLevelValuePrefix;
        }

        /**
         * Returns true whatever the inherited usesWiFi field holds.
         */
        @Override
        public boolean getUsesWiFi() {
            return true;
        }
    }

    /**
     * Encrypt feature settings, adding three flags that hide individual settings or prompts.
     */
    public static class SecureWifiFeatureUIConfig extends BaseFeatureUIConfig {

        private boolean hideSettingProtectSecureWifis = false;

        private boolean hideSettingServerRegion = false;

        private boolean hideDoNotWarnListPrompt = false;

        public SecureWifiFeatureUIConfig() {
            super(LocalizedTextConfig.CustomizableStrings.secureFeatureTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.secureFeatureName.name(),
                    LocalizedTextConfig.CustomizableStrings.secureFeatureHomeStatusTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.secureFeatureScreenTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.secureFeatureDescription.name(),
                    "http://www.company.example/control",
                    LocalizedTextConfig.CustomizableStrings.featurePresentVerbEncrypt.name(),
                    LocalizedTextConfig.CustomizableStrings.featureAdjectiveEncrypt.name());
        }

        @Override
        public FeatureType getUIFeature() {
            return FeatureType.ENCRYPT;
        }

        public boolean isHideDoNotWarnListPrompt() {
            return hideDoNotWarnListPrompt;
        }

        public boolean isHideSettingProtectSecureWifis() {
            return hideSettingProtectSecureWifis;
        }

        public boolean isHideSettingServerRegion() {
            return hideSettingServerRegion;
        }

        public void setHideDoNotWarnListPrompt(boolean hideDoNotWarnListPrompt) {
            this.hideDoNotWarnListPrompt = hideDoNotWarnListPrompt;
        }

        public void setHideSettingProtectSecureWifis(boolean hideSettingProtectSecureWifis) {
            this.hideSettingProtectSecureWifis = hideSettingProtectSecureWifis;
        }

        public void setHideSettingServerRegion(boolean hideSettingServerRegion) {
            this.hideSettingServerRegion = hideSettingServerRegion;
        }

        /**
         * Returns true whatever the inherited usesWiFi field holds.
         */
        @Override
        public boolean getUsesWiFi() {
            return true;
        }
    }

    /**
     * Bond feature settings, adding one flag that hides the policy setting.
     */
    public static class WifiBoostFeatureUIConfig extends BaseFeatureUIConfig {

        private boolean hideSettingWifiBoostPolicy = false;

        public WifiBoostFeatureUIConfig() {
            super(LocalizedTextConfig.CustomizableStrings.bondFeatureTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.bondFeatureName.name(),
                    LocalizedTextConfig.CustomizableStrings.bondFeatureHomeStatusTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.bondFeatureScreenTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.bondFeatureDescription.name(),
                    "http://www.company.example/bond",
                    LocalizedTextConfig.CustomizableStrings.featurePresentVerbBond.name(),
                    LocalizedTextConfig.CustomizableStrings.featureAdjectiveBond.name());
        }

        @Override
        public FeatureType getUIFeature() {
            return FeatureType.BOND;
        }

        public boolean isHideSettingWifiBoostPolicy() {
            return hideSettingWifiBoostPolicy;
        }

        public void setHideSettingWifiBoostPolicy(boolean hideSettingWifiBoostPolicy) {
            this.hideSettingWifiBoostPolicy = hideSettingWifiBoostPolicy;
        }

        /**
         * Returns true whatever the inherited usesWiFi field holds.
         */
        @Override
        public boolean getUsesWiFi() {
            return true;
        }

    }

    /**
     * ZTNA feature settings: only the default keys and URL differ from the base, and getUsesWiFi
     * keeps the base value, false.
     */
    public static class ZtnaFeatureUIConfig extends BaseFeatureUIConfig {

        public ZtnaFeatureUIConfig() {
            super(LocalizedTextConfig.CustomizableStrings.ztnaFeatureTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.ztnaFeatureName.name(),
                    LocalizedTextConfig.CustomizableStrings.ztnaFeatureHomeStatusTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.ztnaFeatureScreenTitle.name(),
                    LocalizedTextConfig.CustomizableStrings.ztnaFeatureDescription.name(),
                    "https://www.company.example/a-deeper-dive-into-the-data-management-engine/",
                    LocalizedTextConfig.CustomizableStrings.featurePresentVerbZtna.name(),
                    LocalizedTextConfig.CustomizableStrings.featureAdjectiveZtna.name());
        }

        @Override
        public FeatureType getUIFeature() {
            return FeatureType.ZTNA;
        }

    }
}

/*
 * Holds the billing and subscription settings: a category name, timeouts and grace periods, free
 * features, upgrade behaviour, an SMF cut-off date and many optional UI strings and colour
 * overrides. Setters store raw values, and validate() checks them after the parent's own checks,
 * so the getters that parse (getCategory, isSmfCutOff) can rely on well-formed input once
 * validation has passed. Text getters pass the stored value through LocalizedTextConfig.get
 * instead of returning it as set. isSubscriptionInfoValid and isSmfCutOff compare stored values
 * with the current clock at call time, so their answers change as time passes without any setter
 * being called.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.exceptions.NotFoundException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.BillingCategory;
import app.core.FeatureType;
import app.core.Preconditions2;
import app.core.Version;

/**
 * validate() here calls the parent HexColorValidationConfig's validate() before its own checks.
 */
public class BillingConfig extends HexColorValidationConfig {
	/**
	 * getSmfCutOffDateMillis and validate both use this pattern, so a date that passes validation
	 * is parsed the same way when the cut-off is checked.
	 */
	private static String DATE_TIME_FORMAT = "yyyy/MM/dd";

	// Category name.
	private String category = "SECURE_WIFI";

	// Name of the billing partner.
	private String billingPartner = "";

	// For cancelled/invisible license, whether to allow showing resubscribe
	// panel.
	private boolean allowInvisibleLicenseResubscribe = true;

	/**
	 * 604800000 ms is seven days, the general subscription grace period; the iTunes period on the
	 * next line is 86400000 ms, one day.
	 */
	private long subExpirationGracePeriodMS = 604800000L;
	private long itunesSubExpirationGracePeriodMS = 86400000L;
	/**
	 * Both the license-load and purchase timeouts default to 60000 ms, one minute.
	 */
	private long loadLicenseTimeoutMS = 60000L;
	private long purchaseTimeoutMS = 60000L;
	/**
	 * setFreeFeatures replaces this with a fresh HashSet, but getFreeFeatures hands out this same
	 * instance, so a caller that changes it changes the config, and those names are checked only
	 * if validate() runs again.
	 */
	private Set<String> freeFeatures = new HashSet<String>();
	private boolean hidePremiumDividerAfterPurchase = true;
	/**
	 * These UI strings default to null. Each text value goes through LocalizedTextConfig.get in
	 * its getter, while colour hex and resource-name values are returned exactly as stored.
	 */
	private String premiumFeaturesDividerTitle = null;
	private String subscribeButtonText = null;
	private String confirmSubscriptionButtonText = null;
	private String resubscribeButtonText = null;
	private String subscribeTitleText = null;
	private String subscribeMessageText = null;
	private String subscribePremiumFeaturesTitle = null;
	private String subscribePremiumFeaturesContent = null;
	/**
	 * The colour overrides are returned as stored, and this class itself does not check their
	 * format.
	 */
	private String subscribeButtonColorHexOverride = null;
	private String subscribeButtonTextColorHexOverride = null;
	private String unsubscribeButtonColorHexOverride = null;
	private String unsubscribeButtonTextColorHexOverride = null;
	private boolean isButtonRound = false;
	private boolean hideSubscribeTermsLinkInUI = false;
	/**
	 * Unlike the subscribe terms link, the unsubscribe terms link is hidden by default.
	 */
	private boolean hideUnsubscribeTermsLinkInUI = true;
	private String homePageButtonLabelText = null;
	private String homePageResubscribeButtonLabelText = null;
	private String homePageButtonLabelColorHex = null;
	/**
	 * With the default true, validate() does not require homePageIconResourceName; setting this to
	 * false makes a non-blank icon name mandatory.
	 */
	private boolean hideHomePageTextIcon = true;
	private String homePageIconResourceName = null;
	private String unsubscribeTitleText = null;
	private String unsubscribeMessageText = null;
	private String unsubscribeButtonText = null;
	private String unsubscribeCancelButtonText = null;
	private String itunesRestoreSuccessfulAlertTitle = null;
	private String itunesRestoreFailedAlertTitle = null;

	/**
	 * When true, subscription info is only considered valid for
	 * minProviderQueryInterval instead of subscriptionInfoMaxAgeMillis.
	 */
	private boolean forceProviderQuery = false;
	/**
	 * Only used when forceProviderQuery is true. This controls how long a
	 * previous result stays valid.
	 */
	private long minProviderQueryInterval = 0;

	/**
	 * Interval for checking the service plan.
	 */
	private long servicePlanCheckIntervalMills = 2592000000L;

	/**
	 * Maximum age for subscription info not to be considered expired (in
	 * milliseconds).
	 */
	private long subscriptionInfoMaxAgeMillis = 1296000000L;

	/**
	 * The legacy version from which an upgrade is detected; must be parseable
	 * as a version.
	 */
	private String detectUpgradeFromLegacyVersion;

	/**
	 * Whether we should reset the ProductLicense DB on upgrade.
	 */
	private boolean resetProductLicenseDBOnUpgrade = false;

	/**
	 * Whether licenses are refreshed on upgrade.
	 */
	private boolean refreshLicensesOnUpgrade = false;

	/**
	 * Date (yyyy/MM/dd) after which SMF is cut off.
	 */
	private String smfCutOffDate;

	/**
	 * Query interval in the UI for inactive users.
	 */
	private long inactiveUserUIQueryIntervalMillis = 0;

	/**
	 * Whether to turn off SMF when the user is inactive.
	 */
	private boolean disableSmfOnInactiveUser = false;

	/**
	 * Whether resetting the account is enabled. Default is false.
	 */
	private boolean enableResetAccount = false;

	/**
	 * Parse smfCutOffDate in the default time zone and return the
	 * corresponding time in ms, or 0 if it cannot be parsed.
	 * 
	 * @return the time in ms
	 */
	private long getSmfCutOffDateMillis() {
		// A new SimpleDateFormat is built per call because that class keeps mutable parse state
		// and is not safe to share between threads. The date is read as midnight in the JVM's
		// default time zone, so the resulting instant moves with the device's zone. smfCutOffDate
		// must be non-null here, and isSmfCutOff ensures this with its blank check.
		DateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		try {
			return sdf.parse(smfCutOffDate).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public String getBillingPartner() {
		return billingPartner;
	}

	public BillingCategory getCategory() {
		// valueOf throws IllegalArgumentException when the stored name matches no constant
		// exactly, and the match is case-sensitive. validate() makes the same call, so a validated
		// config does not fail here.
		return BillingCategory.valueOf(category);
	}

	public String getConfirmSubscriptionButtonText() {
		// Like every text getter here, this calls LocalizedTextConfig.get on each call rather than
		// caching the result.
		return LocalizedTextConfig.get(confirmSubscriptionButtonText);
	}

	public String getDetectUpgradeFromLegacyVersion() {
		return detectUpgradeFromLegacyVersion;
	}

	public Set<String> getFreeFeatures() {
		// Returns the internal set itself, not a copy.
		return freeFeatures;
	}

	public String getHomePageButtonLabelColorHex() {
		return homePageButtonLabelColorHex;
	}

	public String getHomePageButtonLabelText() {
		return LocalizedTextConfig.get(homePageButtonLabelText);
	}

	public String getHomePageIconResourceName() {
		return homePageIconResourceName;
	}

	public String getHomePageResubscribeButtonLabelText() {
		return LocalizedTextConfig.get(homePageResubscribeButtonLabelText);
	}

	public long getInactiveUserUIQueryIntervalMillis() {
		return inactiveUserUIQueryIntervalMillis;
	}

	public String getItunesRestoreFailedAlertTitle() {
		return LocalizedTextConfig.get(itunesRestoreFailedAlertTitle);
	}

	public String getItunesRestoreSuccessfulAlertTitle() {
		return LocalizedTextConfig.get(itunesRestoreSuccessfulAlertTitle);
	}

	public long getItunesSubExpirationGracePeriodMS() {
		return itunesSubExpirationGracePeriodMS;
	}

	public long getLoadLicenseTimeoutMS() {
		return loadLicenseTimeoutMS;
	}

	public long getMinProviderQueryInterval() {
		return minProviderQueryInterval;
	}

	public String getPremiumFeaturesDividerTitle() {
		return LocalizedTextConfig.get(premiumFeaturesDividerTitle);
	}

	public long getPurchaseTimeoutMS() {
		return purchaseTimeoutMS;
	}

	public String getResubscribeButtonText() {
		return LocalizedTextConfig.get(resubscribeButtonText);
	}

	public long getServicePlanCheckIntervalMills() {
		return servicePlanCheckIntervalMills;
	}

	public String getSmfCutOffDate() {
		return smfCutOffDate;
	}

	public long getSubExpirationGracePeriodMS() {
		return subExpirationGracePeriodMS;
	}

	public String getSubscribeButtonColorHexOverride() {
		return subscribeButtonColorHexOverride;
	}

	public String getSubscribeButtonText() {
		return LocalizedTextConfig.get(subscribeButtonText);
	}

	public String getSubscribeButtonTextColorHexOverride() {
		return subscribeButtonTextColorHexOverride;
	}

	public String getSubscribeMessageText() {
		return LocalizedTextConfig.get(subscribeMessageText);
	}

	public String getSubscribePremiumFeaturesContent() {
		return LocalizedTextConfig.get(subscribePremiumFeaturesContent);
	}

	public String getSubscribePremiumFeaturesTitle() {
		return LocalizedTextConfig.get(subscribePremiumFeaturesTitle);
	}

	public String getSubscribeTitleText() {
		return LocalizedTextConfig.get(subscribeTitleText);
	}

	public long getSubscriptionInfoMaxAgeMillis() {
		return subscriptionInfoMaxAgeMillis;
	}

	public String getUnsubscribeButtonColorHexOverride() {
		return unsubscribeButtonColorHexOverride;
	}

	public String getUnsubscribeButtonText() {
		return LocalizedTextConfig.get(unsubscribeButtonText);
	}

	public String getUnsubscribeButtonTextColorHexOverride() {
		return unsubscribeButtonTextColorHexOverride;
	}

	public String getUnsubscribeCancelButtonText() {
		return LocalizedTextConfig.get(unsubscribeCancelButtonText);
	}

	public String getUnsubscribeMessageText() {
		return LocalizedTextConfig.get(unsubscribeMessageText);
	}

	public String getUnsubscribeTitleText() {
		return LocalizedTextConfig.get(unsubscribeTitleText);
	}

	public boolean isAllowInvisibleLicenseResubscribe() {
		return allowInvisibleLicenseResubscribe;
	}

	public boolean isButtonRound() {
		return isButtonRound;
	}

	public boolean isDisableSmfOnInactiveUser() {
		return disableSmfOnInactiveUser;
	}

	public boolean isEnableResetAccount() {
		return enableResetAccount;
	}

	public boolean isForceProviderQuery() {
		return forceProviderQuery;
	}

	public boolean isHideHomePageTextIcon() {
		return hideHomePageTextIcon;
	}

	public boolean isHidePremiumDividerAfterPurchase() {
		return hidePremiumDividerAfterPurchase;
	}

	public boolean isHideSubscribeTermsLinkInUI() {
		return hideSubscribeTermsLinkInUI;
	}

	public boolean isHideUnsubscribeTermsLinkInUI() {
		return hideUnsubscribeTermsLinkInUI;
	}

	public boolean isRefreshLicensesOnUpgrade() {
		return refreshLicensesOnUpgrade;
	}

	public boolean isResetProductLicenseDBOnUpgrade() {
		return resetProductLicenseDBOnUpgrade;
	}

	public boolean isSmfCutOff() {
		// A null or blank date means no cut-off is configured, and this check also keeps
		// getSmfCutOffDateMillis from being handed a null string.
		if (StringUtils.isBlank(smfCutOffDate))
			return false;
		// The cut-off counts from the start of the configured day in local time. Once the clock
		// passes that instant, this returns true on every later call without any state change.
		return getSmfCutOffDateMillis() < System.currentTimeMillis();
	}

	/**
	 * Tells whether subscription info fetched at the given time is still valid.
	 */
	public boolean isSubscriptionInfoValid(long fetchOnTime) {

		// When forced, only the minimum query interval applies.
		if (forceProviderQuery)
			return fetchOnTime + minProviderQueryInterval > System.currentTimeMillis();

		// Example with the default 1296000000 ms (15 days): info fetched 10 days ago reaches 5
		// days past now, so it is valid. Info fetched exactly 15 days ago is not, because the
		// comparison is strict. When forced with the default minProviderQueryInterval of 0, any
		// past fetch time is already stale.
		return fetchOnTime + subscriptionInfoMaxAgeMillis > System.currentTimeMillis();
	}

	public void setAllowInvisibleLicenseResubscribe(boolean allowInvisibleLicenseResubscribe) {
		this.allowInvisibleLicenseResubscribe = allowInvisibleLicenseResubscribe;
	}

	public void setBillingPartner(String billingPartner) {
		this.billingPartner = billingPartner;
	}

	public void setButtonRound(boolean isButtonRound) {
		this.isButtonRound = isButtonRound;
	}

	/**
	 * Any string is stored; an unknown category name only shows up in validate() or getCategory().
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	public void setConfirmSubscriptionButtonText(String confirmSubscriptionButtonText) {
		this.confirmSubscriptionButtonText = confirmSubscriptionButtonText;
	}

	public void setDetectUpgradeFromLegacyVersion(String detectUpgradeFromLegacyVersion) {
		this.detectUpgradeFromLegacyVersion = detectUpgradeFromLegacyVersion;
	}

	public void setDisableSmfOnInactiveUser(boolean disableSmfOnInactiveUser) {
		this.disableSmfOnInactiveUser = disableSmfOnInactiveUser;
	}

	public void setEnableResetAccount(boolean enableResetAccount) {
		this.enableResetAccount = enableResetAccount;
	}

	public void setForceProviderQuery(boolean forceProviderQuery) {
		this.forceProviderQuery = forceProviderQuery;
	}

	public void setFreeFeatures(List<String> freeFeatures) {
		// A null list is rejected rather than stored, so freeFeatures never becomes null and
		// validate() can always iterate it.
		Preconditions2.checkArgument(freeFeatures != null);
		// Copying into a new HashSet drops duplicate names and detaches the config from later
		// changes to the caller's list. The names themselves are checked only in validate().
		this.freeFeatures = new HashSet<String>(freeFeatures);
	}

	public void setHideHomePageTextIcon(boolean hideHomePageTextIcon) {
		this.hideHomePageTextIcon = hideHomePageTextIcon;
	}

	public void setHidePremiumDividerAfterPurchase(boolean hidePremiumDividerAfterPurchase) {
		this.hidePremiumDividerAfterPurchase = hidePremiumDividerAfterPurchase;
	}

	public void setHideSubscribeTermsLinkInUI(boolean hideSubscribeTermsLinkInUI) {
		this.hideSubscribeTermsLinkInUI = hideSubscribeTermsLinkInUI;
	}

	public void setHideUnsubscribeTermsLinkInUI(boolean hideUnsubscribeTermsLinkInUI) {
		this.hideUnsubscribeTermsLinkInUI = hideUnsubscribeTermsLinkInUI;
	}

	public void setHomePageButtonLabelColorHex(String homePageButtonLabelColorHex) {
		this.homePageButtonLabelColorHex = homePageButtonLabelColorHex;
	}

	public void setHomePageButtonLabelText(String homePageButtonLabelText) {
		this.homePageButtonLabelText = homePageButtonLabelText;
	}

	public void setHomePageIconResourceName(String homePageIconResourceName) {
		this.homePageIconResourceName = homePageIconResourceName;
	}

	public void setHomePageResubscribeButtonLabelText(String homePageResubscribeButtonLabelText) {
		this.homePageResubscribeButtonLabelText = homePageResubscribeButtonLabelText;
	}

	public void setInactiveUserUIQueryIntervalMillis(long inactiveUserUIQueryIntervalMillis) {
		this.inactiveUserUIQueryIntervalMillis = inactiveUserUIQueryIntervalMillis;
	}

	public void setItunesRestoreFailedAlertTitle(String itunesRestoreFailedAlertTitle) {
		this.itunesRestoreFailedAlertTitle = itunesRestoreFailedAlertTitle;
	}

	public void setItunesRestoreSuccessfulAlertTitle(String itunesRestoreSuccessfulAlertTitle) {
		this.itunesRestoreSuccessfulAlertTitle = itunesRestoreSuccessfulAlertTitle;
	}

	public void setItunesSubExpirationGracePeriodMS(long itunesSubExpirationGracePeriodMS) {
		this.itunesSubExpirationGracePeriodMS = itunesSubExpirationGracePeriodMS;
	}

	public void setLoadLicenseTimeoutMS(long loadLicenseTimeoutMS) {
		this.loadLicenseTimeoutMS = loadLicenseTimeoutMS;
	}

	public void setMinProviderQueryInterval(long minProviderQueryInterval) {
		this.minProviderQueryInterval = minProviderQueryInterval;
	}

	public void setPremiumFeaturesDividerTitle(String premiumFeaturesDividerTitle) {
		this.premiumFeaturesDividerTitle = premiumFeaturesDividerTitle;
	}

	public void setPurchaseTimeoutMS(long purchaseTimeoutMS) {
		this.purchaseTimeoutMS = purchaseTimeoutMS;
	}

	public void setRefreshLicensesOnUpgrade(boolean refreshLicensesOnUpgrade) {
		this.refreshLicensesOnUpgrade = refreshLicensesOnUpgrade;
	}

	public void setResetProductLicenseDBOnUpgrade(boolean resetProductLicenseDBOnUpgrade) {
		this.resetProductLicenseDBOnUpgrade = resetProductLicenseDBOnUpgrade;
	}

	public void setResubscribeButtonText(String resubscribeButtonText) {
		this.resubscribeButtonText = resubscribeButtonText;
	}

	public void setServicePlanCheckIntervalMills(long servicePlanCheckIntervalMills) {
		this.servicePlanCheckIntervalMills = servicePlanCheckIntervalMills;
	}

	/**
	 * Stored unchecked; the yyyy/MM/dd format is enforced only by validate().
	 */
	public void setSmfCutOffDate(String smfCutOffDate) {
		this.smfCutOffDate = smfCutOffDate;
	}

	public void setSubExpirationGracePeriodMS(long subExpirationGracePeriodMS) {
		this.subExpirationGracePeriodMS = subExpirationGracePeriodMS;
	}

	public void setSubscribeButtonColorHexOverride(String subscribeButtonColorHexOverride) {
		this.subscribeButtonColorHexOverride = subscribeButtonColorHexOverride;
	}

	public void setSubscribeButtonText(String subscribeButtonText) {
		this.subscribeButtonText = subscribeButtonText;
	}

	public void setSubscribeButtonTextColorHexOverride(String subscribeButtonTextColorHexOverride) {
		this.subscribeButtonTextColorHexOverride = subscribeButtonTextColorHexOverride;
	}

	public void setSubscribeMessageText(String subscribeMessageText) {
		this.subscribeMessageText = subscribeMessageText;
	}

	public void setSubscribePremiumFeaturesContent(String subscribePremiumFeaturesContent) {
		this.subscribePremiumFeaturesContent = subscribePremiumFeaturesContent;
	}

	public void setSubscribePremiumFeaturesTitle(String subscribePremiumFeaturesTitle) {
		this.subscribePremiumFeaturesTitle = subscribePremiumFeaturesTitle;
	}

	public void setSubscribeTitleText(String subscribeTitleText) {
		this.subscribeTitleText = subscribeTitleText;
	}

	public void setSubscriptionInfoMaxAgeMillis(long subscriptionInfoMaxAgeMillis) {
		this.subscriptionInfoMaxAgeMillis = subscriptionInfoMaxAgeMillis;
	}

	public void setUnsubscribeButtonColorHexOverride(String unsubscribeButtonColorHexOverride) {
		this.unsubscribeButtonColorHexOverride = unsubscribeButtonColorHexOverride;
	}

	public void setUnsubscribeButtonText(String unsubscribeButtonText) {
		this.unsubscribeButtonText = unsubscribeButtonText;
	}

	public void setUnsubscribeButtonTextColorHexOverride(String unsubscribeButtonTextColorHexOverride) {
		this.unsubscribeButtonTextColorHexOverride = unsubscribeButtonTextColorHexOverride;
	}

	public void setUnsubscribeCancelButtonText(String unsubscribeCancelButtonText) {
		this.unsubscribeCancelButtonText = unsubscribeCancelButtonText;
	}

	public void setUnsubscribeMessageText(String unsubscribeMessageText) {
		this.unsubscribeMessageText = unsubscribeMessageText;
	}

	public void setUnsubscribeTitleText(String unsubscribeTitleText) {
		this.unsubscribeTitleText = unsubscribeTitleText;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// The parent checks run first, so their failures are reported before any billing check
		// below.
		super.validate();

		// Ensure each free feature is valid
		for (final String feature: freeFeatures) {
			try {
				// Only the exception matters here: the returned FeatureType is discarded, and the
				// first unknown wire name stops validation.
				FeatureType.fromWireName(feature);
			} catch (NotFoundException e) {
				throw new IllegalArgumentException("Declared free feature not a UIFeature" + feature);
			}
		}

		// Validate smfDisableDate
		if (smfCutOffDate != null && !smfCutOffDate.isEmpty()) {
			// Null and empty dates are skipped because they mean no cut-off; anything else must
			// parse with the same pattern that isSmfCutOff relies on.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
				sdf.parse(smfCutOffDate);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid smfDisableDate format. Expected: " + DATE_TIME_FORMAT);
			}
		}

		// Validate category
		try {
			// This is the same call getCategory makes. The error lists every BillingCategory
			// constant so that a misspelt name can be corrected.
			BillingCategory.valueOf(category);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid category: " + category + " Expected: " + Arrays.toString(BillingCategory.values()));
		}

		if (!hideHomePageTextIcon && StringUtils.isBlank(homePageIconResourceName))
			throw new IllegalArgumentException("Showing icon but the homePageIconResourceName is empty");

		// Null means no legacy version is configured; otherwise the string must build a Version,
		// whose constructor reports bad input with ParseException.
		if (detectUpgradeFromLegacyVersion != null) {
			try {
				// The Version object is built only to test parsing and is then discarded.
				new Version(detectUpgradeFromLegacyVersion);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Unable to parse detectUpgradeFromLegacyVersion: {}" +
						detectUpgradeFromLegacyVersion);
			}
		}

	}
}

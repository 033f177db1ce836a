/*
 * Resolves user-facing text by text id for the current language and country, using a map of
 * per-locale text tables plus defaults carried on the nested CustomizableStrings enum. Lookups
 * enter through the static get and getArray methods, which read the process-wide configuration
 * instance. They pick a locale from the user override or the JVM default locale, choose the best
 * configured table, follow string aliases inside it, and fall back to the enum default when a
 * table or key is missing. validate checks the default language code and the enum's own rules, and
 * when requested checks that all non-default languages define the same keys. Enum defaults are
 * shared mutable state, and setAppNameDefault may replace the appName default at runtime.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.StringUtils;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import app.core.Preconditions2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A wrapper for localized text
 */
public class LocalizedTextConfig implements MoboConfigBase {

    /**
     * Used only by getString, to log a locale code too short to hold both a language and a country
     * before falling back to defaultLanguage.
     */
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(LocalizedTextConfig.class.getSimpleName());
    /**
     * Names that no enum constant may use; validate throws IllegalStateException if any constant's
     * name appears in this list.
     */
    private static final List<String> NOT_ALLOWED_TEXT_IDS = new ArrayList<String>() {
        {
            add("on");
            add("off");
        }
    };

    /**
     * Text ids, each with its default text.
     */
    public enum CustomizableStrings {
        
    	/**
    	 * Constants declared without arguments keep an empty default, so unless a table supplies
    	 * them their text resolves to an empty string.
    	 */
    	appName, 
    	vpnSetupWizardTitle, vpnSetupWizardSubTitle, vpnSetupWizardDescription, vpnSetupWizardDescriptionBottom, vpnSetupWizardButtonText,
        setupWizBondTitle, setupWizBondSubTitle, setupWizBondButtonText, setupWizBondDescriptionText,
        dnsSetupWizardTitle, dnsSetupWizardButtonText,
        welcomeSetupWizardBottomText, welcomeSetupWizardTitle, welcomeSetupWizardSubTitle, welcomeSetupWizardDescription, welcomeSetupWizardDescriptionBottom, welcomeSetupWizardButtonText,
        /**
         * A default that is another constant's name works as an alias. When the current table
         * lacks this id, getString looks up the named id in the same language, so
         * setupWizDisclosuresTitleText shows whatever welcomeSetupWizardTitle resolves to, whether
         * that is configured text or its empty default.
         */
        setupWizDisclosuresTitleText(CustomizableStrings.welcomeSetupWizardTitle.name()),setupWizDisclosuresSubTitleText(CustomizableStrings.welcomeSetupWizardSubTitle.name()),setupWizDisclosuresDescriptionText(CustomizableStrings.welcomeSetupWizardDescription.name()), setupWizDisclosuresButtonText(CustomizableStrings.welcomeSetupWizardButtonText.name()),
        setupWizTermsTitleText, setupWizTermsSubTitleText, setupWizTermsDescriptionText, setupWizTermsDescriptionBottomText, setupWizTermsButtonText, 
        setupWizPrivacyTitleText, setupWizPrivacySubTitleText, setupWizPrivacyDescriptionText, setupWizPrivacyDescriptionBottomText, setupWizPrivacyButtonText, 
        setupWizardCancelMessage, setupWizardVpnStepCancelTitle, setupWizardVpnStepCancelBody, 
        setupWizPurchaseTitle, setupWizPurchaseTitleUpgrade, setupWizPurchaseSubTitle, setupWizPurchaseDescription, setupWizPurchaseButton, setupWizPurchaseButtonTextOverrideMmcColumn, setupWizPurchaseHeaderText,
        setupWizAllSetTitle, setupWizAllSetSubTitle, setupWizAllSetDescription, setupWizAllSetButton,
        premiumFeaturesDividerTitle,  
        homePageButtonLabelText, subscribeTitleText, subscribeMessageText, subscribeButtonText, confirmSubscriptionButtonText, 
        resubscribeButtonText, homePageResubscribeButtonLabelText, subscribePremiumFeaturesTitle, subscribePremiumFeaturesContent,
        unsubscribeButtonText, unsubscribeCancelButtonText, unsubscribeTitleText, unsubscribeMessageText, 
    	permissionReadPhoneNotifTitle, permissionReadPhoneNotifBody, permissionReadPhoneDialogTitle, permissionReadPhoneDialogBody,
        secureWifiStatsDataLabel, secureWifiStatsWebsitesLabel, secureWifiStatsAppsLabel, statsSecureToolTipText,
        statsBondToolTipText, statsBondToolTipCarrierUnavailable,
    	faqTitle, supportTitleOverride, websiteTitleOverride, itunesRestoreSuccessfulAlertTitle, itunesRestoreFailedAlertTitle,
    	/**
    	 * Plain-text defaults are kept only outside the packet tunnel. There they are returned
    	 * when no table supplies the id, because getString's alias lookup of the text finds no
    	 * table key or constant with that exact name and returns the text itself.
    	 */
    	enabledButtonText("ON - tap to disable"), disabledButtonText("OFF - tap to enable"), 
    	statusSecuredAndBoostedWifiInactive("Encrypt and Bond are inactive when you're not connected to Wi-Fi"),
    	statusSecuredWifiInactive("Encrypt is inactive when you're not connected to Wi-Fi"),
    	statusBoostedWifiInactive("Bond is inactive when you're not connected to Wi-Fi"),
    	clientDisabledByAdminTitle("Disabled by Admin"),
    	/**
    	 * Placeholders such as %%APPNAME%% are stored and returned unchanged; nothing in this
    	 * class substitutes them.
    	 */
    	clientDisabledByAdminText("%%APPNAME%% has been disabled. Contact your administrator for further assistance if needed."),
    	home, configure,more,
    	// status verbs, done at the global, feature, and connection level
    	featurePresentVerbEncrypt("encrypting"), featurePresentVerbBlock("protecting"), featurePresentVerbBond("enhancing"),featurePresentVerbZtna("tunneling"),featurePresentVerbOptimize("optimizing"),
    	featureAdjectiveEncrypt("encrypted"),featureAdjectiveBlock("protected"), featureAdjectiveBond("enhanced"), featureAdjectiveZtna("tunneled"), featureAdjectiveOptimize("optimized"), 

    	statusGlobal("%%CONNNAME%% is %%ADJECTIVE_VERB_LIST%%"),
    	statusSomeGoodAndBad("%%CONNNAME%% is %%ADJECTIVE_VERB_LIST%% but not %%ACTIVE_BAD_ADJECTIVE_LIST%%"),
    	statusGlobalAllBad("%%CONNNAME%% is not %%ACTIVE_BAD_ADJECTIVE_LIST%%"),
    	statusInactiveForConnection("%%INACTIVE_NOUN_LIST%% are inactive when you're not connected to %%ALT_CONNTYPE%%"),
    	statusInactiveForConnectionListSinglular("%%INACTIVE_NOUN_LIST%% is inactive when you're not connected to %%ALT_CONNTYPE%%"),
    	statusInactiveForConnectionSingular("%%FEATURE%% is inactive when you're not connected to %%ALT_CONNTYPE%%"),
    	statusNotRunning("%%APPNAME%% services not currently running"),
    	statusProtectedSecured("Protected via Secure DNS-over-TLS"),
    	statusProtectedNotSecured("Protected via DNS-over-UDP"),
    	statusSecuredAndBoostedAndProtectedWifi("%%SSID%% is Protected, Secured and Boosted"),
    	statusSecuredAndBoostedWifi("%%SSID%% is Secured and Boosted"),
    	statusSecuredAndProtectedWifi("%%SSID%% is Protected and Secured"),
    	statusBoostedAndProtectedWifi("%%SSID%% is Protected and Boosted"),
    	statusSecuredWifi("%%SSID%% is Secured"),
    	statusBoostedWifi("%%SSID%% is Boosted"),
    	statusProtectedWifi("%%SSID%% is %%ADJECTIVE_VERB_LIST%%"),
    	statusNotSecuredOrBoostedWifi("%%SSID%% not Secured or Boosted"),
    	statusOptimizedAndProtectedCellular("%%CARRIER%% is Optimized and Protected"),
    	statusOptimizedCellular("%%CARRIER%% is Optimized"),
    	statusProtectedCellular("%%CARRIER%% is %%ADJECTIVE_VERB_LIST%%"),
    	statusNotOptimizedOrProtectedCellular("%%CARRIER%% is not Optimized or Protected"),
    	statusNoNetworkConnection("No network connection"),
    	statusOptimizedInactive("Optimize is inactive when you're connected to Wi-Fi"),
    	statusProtectedLocalNetwork("Protected via Local Network"),
    	statusUnprotected("%%CONNNAME%% is unprotected"),
    	statusUnprotectedHotspotEnabled("Disabled when hotspot is on"),
    	statusUnprotectedOtherVpnActive("Another VPN is active"),
    	statusClientDisabledByAdmin("Disabled by admin"),
    	statusUpgradeRequired("Disabled, upgrade required"),

    	tooltipEnabled, tooltipEnabledNotRunning, tooltipDisabled, tooltipWarning,

    	// text base
    	// secure
    	secureFeatureTitle("Encrypt"), 
    	secureFeatureName("Encrypt"), 
    	secureFeatureHomeStatusTitle, secureFeatureScreenTitle,
    	secureFeatureDescription("%%FEATURE_NAME_SECURE%% protects your data privacy when using Wi-Fi by automatically encrypting unsecured content and ensuring your connections are safe."),
    	securePreferenceListing("Protect secure Wi-Fi"),
    	/**
    	 * The %s tokens are likewise returned as written; this class does not fill them.
    	 */
    	secureHomeDesc("%s Wi-Fi sessions encrypted in the last 30 days"), 
    	joinedUnsecuredNetwork("You've joined a Wi-Fi network that is not secure. Your browsing activities and the information you enter may be viewable to others. %%APPNAME%% recommends you secure the connection."),
    	secureGeneralStatus("Averaging %s sessions and %s protected per day"), 
		secureChartLegendTitleDataEncrypted("HTTP"),
		secureChartLegendTitleDataUnencrypted("HTTPS"), 
    	secureChartLegendTitleWifiSessions("Wi-Fi sessions"),
    	secureGraphOptionData("Data"), secureGraphOptionSessions("Sessions"),


    	wifiSessionsProtected("Wi-Fi sessions protected"), wifiSessionsUnprotected("unprotected Wi-Fi sessions"),
    	wifiProtected("protected"),
    	wifiNetworksToSecure("Wi-Fi networks to encrypt"),

    	secureMainLabel("Wi-Fi sessions encrypted"),
    	secureSubLabel("of encrypted data on Wi-Fi"), 
    	secureFeatureSubLabel("Wi-Fi data encrypted"),
    	
    	secureGeneralStatusLastDay("%s Wi-Fi is protected"),


    	// secure settings
    	secureSettingTitleAutoSecure("Auto-secure Wi-Fi networks"),
    	secureSettingTitleAutoSecureOn("Automatic"),
    	secureSettingTitleAutoSecureOff("Manual"),
    	secureSettingTitleServerRegion("Encrypt server location"),
    	secureSettingTitleServerRegionSummary("Auto-select"),
    	disableAutoSecurePromptTitle, 
    	disableAutoSecurePromptMessage,
    	cellularSwfActivationWarningTitle("Cellular is Already Encrypted"),
    	cellularSwfActivationWarningBody("%%APPNAME%% can only be turned on when connected to Wi-Fi."),

    	// settings screen global
    	legendTitleWifiSessionsSecured("Encrypted sessions"), legendTitleWifiSessionsUnsecured("Unencrypted sessions"),
    	allLabel("All"), unsecuredOnly("Unencrypted only"), secureServerLocation("Encrypt server Location"),
    	serverAutoSelectName("Auto select"),

    	// notifications
    	unsecuredTitle("Unencrypted Wi-Fi Network"),
    	unsecuredWifi("Unencrypted Wi-Fi Network"),
    	unknownWifi("Wi-Fi Network"),

    	// secure dialogs (on service down or if couldn't secure site)
    	warning("Warning!"), secureWifiDownDlgMsg("<h3>The Encrypt Wi-Fi service has encountered an error</h3><p>The open Wi-Fi network you are connected to is no longer secure. Using unsecured Wi-Fi networks makes your browsing activities and the information you enter vulnerable.</p>"), 
    	proceed("Proceed"), disconnect("Disconnect"),
    	secureWifiCantProtectSite("<h3>Encrypt Wi-Fi is unable to secure this website</h3><p>The web site, <b>%s</b> does not allow Secure Wi-Fi to establish a private connection on a public Wi-Fi network.</p>"), 
    	goBack("Go back"), addSecurity("Add Security"), skip("Skip"), // secure Wi-Fi network dialog
    	dontWarnMe("Don't warn me about this unencrypted Wi-Fi network again."),

    	proceedWithout("<u>Proceed Without</u>"),
    	// optimize feature
    	optimizeFeatureTitle, optimizeFeatureName, 
    	optimizeFeatureHomeStatusTitle, optimizeFeatureScreenTitle,
    	optimizeFeatureDescription,
    	optimizeHomeDesc, optimizeGeneralStatus, optimizeGeneralStatusLastDay,
    	optimizeGraphOptionUsage, optimizeGraphOptionSavings, 

    	optimizeMainLabel, optimizeSubLabel, optimizeSavedLabel,

    	// optimize settings
    	optimizeSettingTitleLevel, optimizeSettingTitleMaxCacheUsage, optimizeShowByDomainTitle,
    	percentSingular, 

    	// block feature
    	blockFeatureTitle("Protect"), blockFeatureName("Protect"), 
    	blockFeatureHomeStatusTitle, blockFeatureScreenTitle,
    	blockFeatureDescription("%%FEATURE_NAME_BLOCK%% provides DNS and IP based security (FWaaS) to protect data assets and reputations, blocks security threats and filter inappropriate content."),
    	// block settings
    	protectionLevelLabel("Protection Level"), protectionLevelValuePrefix(""),
    	categoriesDialogTitle("Blocked Categories"),
    	internetSecurityLabel("Internet Security"),
    	blockHomeDescRequestsScanned("%s requests scanned in the last 30 days"), 
    	blockHomeDescRequestsBlocked("%s requests blocked in the last 30 days"), 
    	itemsScannedSuffix("requests scanned"), itemsBlockedSuffix("requests blocked"),
    	blockGeneralStatus("Averaging %s requests scanned and %s items blocked per day"), 
    	blockGeneralStatusLastDay("%s Wi-Fi is protected"), 
    	blockedRequests("Requests"),
    	
    	// activation screen
    	activationInputLabel("Activation link"),
    	firstNameInputLabel("First name"),
    	lastNameInputLabel("Last name"),
    	msisdnInputLabel, msisdnInputPlaceholder, otpCodeInputLabel,
    	activationNameEmpty("%s can't be empty"), 
    	activationInviteInputLabel("Email"),
    	activationInviteSuccessTitle("Success"), activationInviteSuccessMessage("An email with the Activation Link will be sent soon. Please use this device to open the Activation Link"),
    	activationInviteInputInvalidTitle("Error"), activationInviteInputInvalidMessage("The email you have entered does not match any record. Please try again and then contact your administrator for further assistance if needed."),
    	activationInviteOtherErrorTitle("Error"), activationInviteOtherErrorMessage("Temporarily unavailable, please check your network connection and try your request again later."),
    	activationInputInvalid("Activation information invalid"),
    	activationInputInvalidMessage("Please fill in all the fields or contact your administrator if you continue to have a problem."),
    	activationInvalidDomain("Please fill in all the fields or contact your administrator if you continue to have a problem. (-2)"),
    	activationDefaultErrorNotifMessage("Please retry your activation link or contact your administrator."),
    	activationSetupWizardTitle("Activation Required"),
    	activationSetupWizardRequestLink("Request an Activation Link"),
    	activationSetupWizardButton("Activate"),
    	activationSetupWizardDescription("To activate, please tap on the link in your invitation email to launch this app, or paste the entire link in the field below."),
    	activationDeepLinkUrlInvalid("Please fill in all the fields or contact your administrator if you continue to have a problem. (-10)"),
    	activationFailed("Activation failed"), activationConnectionFailed("Please check your internet connection."), activationResponseParseFailure("Contact support or your network administrator. (-3)"),
    	otherServerError("Contact support or your network administrator. (%d)"),
    	activationServerError("Activation could not be completed at this time. Try again later. (%d)"),
    	// activation request screen (deferred activation)
    	setupWizActivationNamesOnlySubTitle("To activate, please provide your name in the fields below."),
    	activationUnauthorizedInvalidMessage("The email provided is not authorized. Please contact your administrator for further assistance."),

    	//wizard screen for otp
    	otpVerificationIsSubscriberTitle, otpVerificationIsSubscriberSubtitle, otpVerificationIsSubscriberButtonText, 
    	otpVerificationMsisdnTitle, otpVerificationMsisdnSubtitle, otpVerificationMsisdnAcceptSmsMessagesText, otpVerificationMsisdnButtonText,
    	otpVerificationCodeTitle, otpVerificationCodeSubtitle, otpVerificationCodeButtonText, otpVerificationCodeFieldDesc,
    	otpVerificationResendCodeLabelText, otpVerificationResendCodeButtonText, otpVerificationResendTooSoonMessage,
    	otpErrorMessageInvalideAccount, otpErrorMessageAgentOtpError, otpErrorMessageNotFound, otpErrorMessageTooManyRequestsException, otpErrorMessageExpiredCode,
		otpErrorMessageInternalServerError, otpErrorMessageSendOtpMessageFailed, otpErrorMessageMissingBillingMethod,
    	requestActivationInputInvalid("Activation request information invalid"),
    	requestActivationSetupWizardTitle("Activation Link Request"),
    	requestActivationSetupWizardSubTitle("Use this form to request the Activation Link to be sent to your email."),
    	requestActivationSetupWizardButton("Submit"),
    	
    	requestActivationSetupWizardDescription("Please note:<br><ul><li>This form is to request an Activation Link to be emailed to your employee email address</li>" 
    		+ "<li>You will need to tap the link emailed to you from this device to activate the service, or manually copy/paste the code into the activation screen</li></ul>"),

    	// block home card
    	blockGraphOptionScanned("Scanned"), blockGraphOptionBlocked("Blocked"),
		blockProviderOfflineNotificationTitle("%s is offline"),
		blockProviderOfflineNotificationBody("Protection will re-enable automatically when service is restored."),

		// block settings
		blockMainLabel("requests scanned"), blockSubLabel("items blocked"), 
		/**
		 * These series names alias the suffix ids, so they follow any configured text for
		 * itemsScannedSuffix and itemsBlockedSuffix.
		 */
		blockGraph("items blocked"), blockGraphSeriesNameScanned(CustomizableStrings.itemsScannedSuffix.name()), 
		blockGraphSeriesNameBlocked(CustomizableStrings.itemsBlockedSuffix.name()),


		webFiltersLabel("Web Filters"),
		protectionLevelLabelTemplate("Protection Level: %s"),
		dnsPrivateName,
		dnsPrivateDesc,
		dnsProtectedName,
		dnsProtectedDesc,
		dnsFamilyName,
		dnsFamilyDesc,
		
		// ZTNA
		ztnaFeatureTitle("Access"), 
		ztnaFeatureName("Access"),
		ztnaFeatureHomeStatusTitle, 
		ztnaFeatureScreenTitle,
		ztnaFeatureDescription("%%FEATURE_NAME_ZTNA%% enables Secure Access Service Edge (SASE), including Zero Trust Network Access (ZTNA) and Software-Defined Wide Area Network (SD-WAN), with fine-grain, precision capturing and tunneling of data traffic."),
		ztnaHomeDesc("%s Wi-Fi sessions boosted by cellular in the last 30 days"),

    	ztnaStatusNotCapturingBase("Not capturing!"), 

    	ztnaStatusCapturing("Capturing"), 
		ztnaStatusOnNet("Capturing On Net"), 
    	ztnaStatusNotCapturing,
    	// ztna home card text
    	ztnaHomeCardMainLabel("data captured and tunneled"),
		ztnaHomeCardSubLabel("minutes connected"),
		// ztna screen text
		ztnaFeatureScreenMainLabel(ztnaHomeCardMainLabel.name()),
		ztnaFeatureScreenSubMainLabel(ztnaHomeCardSubLabel.name()),
		ztnaStatusPrefix("<b>Status</b>: %s"), 
    	ztnaServerPrefix("<b>Server</b>: %s"), 
		ztnaClientIPPrefix("<b>Client IP</b>: %s"), 
		ztnaValueNone("None"), 
		// ztna host list
		ztnaCapturedDomainsIpsTitle("Captured domains / IPs"), 
		ztnaCapturedDomainsIpsAddDialogTitle("Add Capture"), 
		ztnaCapturedDomainsIpsEditDialogTitle("Edit Capture"), 
		ztnaCapturedDomainsIpsAddEditDialogMessage("Enter the domain or IP address range (CIDR) you want to capture and securely tunnel"), 
		ztnaCapturedDomainsIpsErrorEmpty("Please enter a valid domain or IP address range"), 
    	ztnaCapturedDomainsIpsAddingDomainDialogTitle("Adding Domain"), 
    	ztnaCapturedDomainsIpsAddingDomainDialogMessage("Capture all hosts/subdomains under %s?"), 

    	/// BOND
    	// bond feature
    	bondFeatureTitle("Bond"), bondFeatureName("Bond"), 
    	bondFeatureHomeStatusTitle, bondFeatureScreenTitle,
    	bondFeatureDescription("%%FEATURE_NAME_BOND%% uses the cellular network to seamlessly reduce data disruptions on Wi-Fi networks so most apps, browsing and videos work seamlessly, even when the Wi-Fi data connection is poor."),
    	
    	bondHomeDesc("%s Wi-Fi sessions boosted by cellular in the last 30 days"), bondPreferenceListing("Cellular usage policy"), bondPreferenceTitle("Cellular Usage Policy"), 
    	bondConservativeTitle("Conservative"), bondConservativeText("Use cellular only when Wi-Fi is bad"),
    	bondModerateTitle("Moderate"), bondModerateText("Use cellular when Wi-Fi is bad or slow"),
    	bondAggresiveTitle("Aggressive"), bondAggresiveText("Use Wi-Fi and cellular equally"),

		// bond main
    	bondDeadzoneSessionsLegendTitle("Dead Zone"),
    	bondAcceleratedSessionsLegendTitle("Accelerated"),
    	bondBothSessionsLegendTitle("Both"),
    	bondNotBoostedLegendTitle("Not Boosted Sessions"),
    	bondGraphOptionData("Data"), bondGraphOptionSessions("Sessions"),
    	bondSessionsBoostedShort("Wi-Fi sessions enhanced"), bondBoostedByCellular("boosted by cellular"), 

    	// bond settings
    	bondKeepVpnRunningOnCellularTitle("Keep VPN running on cellular"), bondShowBondNotificationsTitle("Notify when bonding occurs"), bondActivityBased("Policy considers physical activity"), 
    	bondTrackDeadZones("Track dead zones"), 

		// bond home card
		bondMainLabel("dead zones eliminated"),
		bondMain2ndLabel("sessions accelerated"),
		bondSubLabel("cellular data used to enhance Wi-Fi"), 
		bondGeneralStatus("%s performance increase averaging %s of cellular data per day"), 
		bondGeneralStatusLastDay("%s performance increase averaging %s of cellular data"), 
		bondPerformanceIncrease("performance increase from cellular data"), 
		bondBoostByCellular("boosted by cellular"), 
		bondUnsupportedTitle("Wi-Fi Bonding Not Supported"),	
		bondUnsupportedMessage("Wi-Fi Bonding requires Android version %1$s or later, current device is %2$s"),
		bondSettingTitleCellularUsagePolicy, bondSettingUsupportedPolicy,
		legendTitleBondMode0And1, legendTitleBondMode2, legendTitleBondMode3,
		

		// Secure Wi-Fi Status
		swfStatusDisabled,
		swfStatusDisabledServiceInaccessible,
		swfStatusInactiveNeedPurchase,
		swfStatusInactive,
		swfStatusInactiveAlreadySecure,
		swfStatusInactiveRequiresCPLogin, 
		swfStatusInactiveDisabledByUser,
		swfStatusDisabledOtherVPNOn,
		swfStatusDisabledHotspotOn,
		swfStatusDisabledCellularOn,
		swfStatusNotConnected,

		
		// units
		bytes, kilobytes, megabytes, gigabytes,

		// general texts

		settingLabelOn, settingLabelOff, turnOffConfirmation, //< for debug service on/off
		globalEnableDisable, globalBtnOn, globalBtnOff,

		statusEnabled, vpnProfileRevoked, statusNone, statusDisabled, statusInitializing, statusSuspended, statusNotActivated, statusCaCertFailure, statusDisabledManualMode, 
		statusUnprotectedBase, statusOutsideProtocolAuthFailed, statusCaptivePortal, statusOutsideProtocolNotConnected,

		featureSettingsPlaceholder, 

		inTheLast30Days,

		featureHighlightLastDay,
		featureHighlightLastWeek,
    	featureHighlightLast4Weeks,
		featureSecondaryNoStats,

		timeFrameLast24Hours, timeFrameLast7Days, timeFrameLast4Weeks, timeFrameAllTime,
		since,
		oneDayTrend,
		oneWeekTrend,
		oneMonthTrend,
		allTimeTrend,
		learnMore,

		contactAppName,
		requestMoreInfo,

		// settings screen text
		support, frequentlyAskedQuestions, settingsTitle,


		configureTheApp,

		resetAccountToggleTitle,
		resetAccountTogglePromptTitle,
		resetAccountTogglePromptMessage,

		reportProblem, about, versionCopyrightPatents, thirdPartyLicenses, privacyPolicy, termsOfService, 
		melvinorCopyrightText, melvinorPatentsText, developerSettings, openInBrowser,

		subscriptionLicenseNotFoundTitle, subscriptionLicenseNotFoundMessage, subscriptionLicenseInsufficientFunds,
		subscriptionRetry, subscriptionSuccess,


		licenseTermsConditionsPolicy,
		purchaseFailedPromptTitle,
		purchaseTimedOutPromptTitle,
		purchaseRequiresAdminPromptMessage,
		accountAlertPromptTitle,
		purchaseRequiresOwnerPromptMessage,
		subscriptionLicenseNotFoundPromptMessage,	
		restorePurchases,
		noPurchaseFound,
		billingResponseMessageAlreadyOwned,
		unsubscribedSuccessfullyMessage,
		unknownBillingResponseMessage,		
		carrierNotSupportedTitle,
		carrierNotSupportedDescription,

		// Unified Registration Flow
		registrationProgressDialog, registrationProgressDialogTrialSurvey, registrationProgressDialogEmail,
		setupWizCancelTitle, setupWizCancelMessage, setupWizCancelNegative, setupWizCancelPositive,
		setupWizCancelWifiTitle, setupWizCancelWifiMessage, setupWizCancelWifiNegative, setupWizCancelWifiPosition,

		cancelSurvey,
		feedbackDialogBtnYes,feedbackDialogBtnNo, 
		setupWizInputTitle,
		setupWizInputValidationErrorDialogTitle,
		setupWizInputFieldTitleEmail,
		setupWizInputFieldPlaceholderEmail,
		setupWizInputFieldTitleFullname,
		setupWizInputFieldPlaceholderFullname,
		setupWizardEmailSetupRequiredMessage,
		setupWizardConfirmParticipationViaEmailMessage,
		setupWizardSendConfirmationEmailMessage,

		// Captive portal
		notifCaptiveportalTitle, 
		notifCaptiveportalBody, 
		notifCaptiveportalPositiveAction, 
		notifCaptiveportalNegativeAction,
		dlgCaptiveportalTitle, dlgCaptiveportalBody,
		dlgCaptiveportalButton1, dlgCaptiveportalButton2,
		captiveLoginTemplateText("Tap here to login to %%SSID%%"), addSecurityTemplateText,
		
		// Share consumer data
		dlgShareDataTitle("%%APPNAME%% is now activated!"), 
		dlgShareDataBody("Would you like to also anonymously share information with %%PARTNER%% about the installed apps / websites you use and their data usage, for the sole purpose of improving our service? This information is anonymous and subject to our Terms of Service and Privacy Policy."),
		
		// Problem Report screen
		sendPRTitle,
		nameFieldLabel,
		emailLabel,
		descriptionLabel,
		moreInfoLabel,
		chkAttachExtra, 
		prFooter, 
		btnSubmit,
		hintProblemName,
		problemNameError, 
		hintProblemEmail, 
		problemEmailErrorEmpty, problemEmailErrorInvalid, 
		hintProblemDesc,
		problemDescError,
		hintProblemMoreInfo,
		hintProblemMoreContent, problemMoreInfoError, 
		missingData,
		missingDataPromptMessage,
		prNameMissing, 
		prEmailMissing, 
		prDescriptionMissing,
		prMoreInfoMissing,
		sendingProblemReport,
		prSendSuccessTitle,
		prSendSuccessMessage,
		prSendFailureMessageTemplate,
    	problemReport,
    	prBackgroundSendTitle,
    	prBackgroundSendMessage,
    	prBackgroundSendButton,
    	ccpaSendSuccessMessage,
    	ccpaBackgroundSendMessage,
    	ccpaSendFailureMessage,

		// other strings
		otherSingular("Other"), 
		errorToastMessage("There was a problem with your request. Please try again later."),
		loadingPleaseWait("Loading. Please wait..."),
		loading("Loading..."),

		/**
		 * alwaysSet true keeps this default even inside the packet tunnel, where defaults declared
		 * without it stay empty.
		 */
		wifiSingular(true, "Wi-Fi"),
		unknown("Unknown"), dismiss("Dismiss"), 
		
		performanceIncrease("performance increase"), 
		andSeparator("and"),
		orSeparator("or"), 
		notWord("not"),

    	// battery saver info
    	batterySaverReenableDetailed("%%APPNAME%% is disabled by battery saver.<br><br>To re-enable %%APPNAME%% protection:<br><br>1. Tap Next to open battery saver settings<br>2. Change the setting for %%APPNAME%%<br>"), 
    	dataBlockedTitle("Cellular Data is Blocked"),
    	dataBlockedDetailed("%%APPNAME%% has been automatically disabled because Android's Data Saver is blocking it.<br><br>To re-enable %%APPNAME%%, tap <b>Next</b> to open the Data Saver settings, and then turn off Data Saver<br>"),
    	
    	
		// server region lists
		serverRegionNamesNondev(new String[] {serverAutoSelectName.name(), "US West", "US East", "EU", "Asia pacific", "Canada"}),
		serverRegionValuesNondev(new String[] {"AUTOSELECT", "US_WEST", "US_EAST", "EU", "ASIA_PACIFIC", "CA_CENTRAL"}),

		serverRegionNamesDev(new String[] {serverAutoSelectName.name(), "US West", "US East", "EU", "Asia pacific", "Canada", "QA", "Dev"}),
		serverRegionValuesDev(new String[] {"AUTOSELECT", "US_WEST", "US_EAST", "EU", "ASIA_PACIFIC", "CA_CENTRAL", "QA", "DEV"}),
    	
    	// secure
    	wifiNetworksToSecureNames (new String[] {unsecuredOnly.name(), "all"}),
    	wifiNetworksToSecureValues (new String[] {"0", "1"}),
    	
    	
    	// optimize
    	dataSavingsLevelNames(new String[] {"Minimum:\n   - caching", "\nStandard:\n   - caching\n   - video optimization", "\nMaximum: \n   - caching\n   - maximum compression\n   - video optimization"}),
    	dataSavingsLevelNamesWithoutDescriptions(new String[] {"Minimum", "Standard", "Maximum"}),
		dataSavingsLevelDescriptions(new String[] {"   - caching", "   - caching\n   - standard compression", "   - caching\n   - maximum compression\n   - video optimization"}),

		cachePercentNames(new String[] {"5%", "25%", "50%", "75%", "100%"}),
    	cachePercentValues(new String[] {"5", "25", "50", "75", "100"}),

		// prompt and dialog buttons
    	promptButtonCancel("Cancel"),
    	promptButtonOK("OK"),
    	promptButtonCopy("Copy"),
    	promptButtonClear("Clear"),
    	promptButtonSave("Save"),
    	promptButtonDelete("Delete"),
		promptButtonExit("Exit"),
		promptButtonSkip("Skip"),
		promptButtonGoBack("Go Back"),
    	cellularDataIsNotAvailablePromptTitle("Cellular data is not available to %%APPNAME%%"), 
		openSettings("Open Settings"), 
		enableNotificationsPromptTitle("You must enable notifications for Wi-Fi to function properly"), 
		promptButtonNo("No"), promptButtonNoThanks("No, thanks"), promptButtonYes,

		promptRenableTitle,
		promptiOSVPNResetTitle,promptiOSVPNResetMessage,


		// for problem reports
		appInfoHeader,
		deviceIDText,
		mcogInfoText,
		mcagInfoText,



		// for the channel picker
		prPickerTitle, prPickerDescription, prPickerEmailBtn, prPickerOtherBtn,

		// for the Through Email channel
		prEmailSubject, prEmailBody,

    
		// notifications
		notificationVpnDisabledTitle(true, "Connected to %%CONNNAME%%"),
		notificationVpnReenableText(true, "Tap here to enable %%APPNAME%% for %%CONNNAME%%"),
    	notificationRunningBackground(true, "%%APPNAME%% data services enabled for %%CONNNAME%%."),
    	notificationRunningWifiBoosted(true, "%%CONNNAME%% is now ENHANCED by cellular."),
    	notificationRunningWifiSecured(true, "%%CONNNAME%% is now ENCRYPTED by %%APPNAME%%."),
    	notificationRunningWifiBoostedAndSecured(true, "%%CONNNAME%% is now ENHANCED and ENCRYPTED by %%APPNAME%%."),
    	notificationRunningWifiProtected(true, "%%CONNNAME%% is now PROTECTED by %%APPNAME%%."),
    	notificationRunningCellOptimized(true, "%%CONNNAME%% is now OPTIMIZED by %%APPNAME%%."),
    	notificationRunningCellProtected(true, "%%CONNNAME%% is now PROTECTED by %%APPNAME%%."),

    	/**
    	 * Even with alwaysSet this default is empty, so without configuration it resolves to an
    	 * empty string in every process.
    	 */
    	cellular(true, ""), 

		wifiOrCellular(true, "Wi-Fi or cell"),

		// notifications
		notifBondActiveTitle(true, ""), notifBondActiveText(true, ""), 
		notifServicePlanTitle(true, ""), notifServicePlanText(true, ""), notifSubscribedText(true, ""), 
    	notifWelcomeTitle(true, ""), notifWelcomeText(true, ""), 
    	notifBlockedTitle(true, ""), notifBlockedText(true, ""), notifBlockDnsError(true, ""), 
		tapToProtectWifi(true, ""),
		notifUpgradeRequiredTitle(true, ""),notifUpgradeRequiredMessage(true, ""),notifUpgradeRequiredButtonText(true, ""),
    	notifCustomDnsIncompatibleTitle(true, ""), notifCustomDnsIncompatibleMessage(true, ""),
    	notifOutsideProtocolAuthFailureTitle(true, ""), notifOutsideProtocolAuthFailureText(true, ""), notifUnprotectedTitle(true, ""),

		productLoadingTimedOutTitle,
		productLoadingTimedOutBody,

		manageSubscriptionSectionTitle,
		manageSubscriptionSectionText,
		manageSubscriptionSectionOverrideText,

		disableBondDialogTitle,
		disableBondDialogText,
		disableBondDialogConfirm,
		disableBondDialogCancel,

		// check subscription screen
		checkSubscriptionText,
		/**
		 * Passing false has the same effect as the one-argument constructor.
		 */
		checkSubscriptionButton(false, "Check Subscription"),

		// restore purchase
		restorePurchasesFailedTitle,
		restorePurchasesFailedBody,
		restoreInAppPurchaseFailedTitle,
		restoreInAppPurchaseFailedBody,
		restoreFailedButton,

		providerTempErrorDialogTitle,
		providerTempErrorDialogTitleBody,
		providerTempErrorDialogButton,

		restoreSuccessfulAlertTitle,
		restoreSuccessfulAlertButton		
		;


		/**
		 * Holds the default for one constant, shared across the process because each enum constant
		 * is a single instance. It is a String (either text or another constant's name) or a
		 * String[], and it starts empty.
		 */
		private Object _default = "";
		
		/**
		 * Unchecked cast to whatever type the caller expects. Asking for a String from an array
		 * constant fails with ClassCastException at the call site, which get catches for its own
		 * fallback.
		 */
		public <T> T getDefault() {
		    return (T)_default;
		}

		/**
		 * getString uses this to decide whether the default can be followed as text or as an
		 * alias. For an array default it returns the id itself instead.
		 */
		public boolean isDefaultInstanceOfString() {
		    return _default instanceof String;
		}
		
		/**
		 * Changes the default for every config instance at once; setAppNameDefault uses this for
		 * appName.
		 */
		public void setDefault(Object defaultValue) {
			_default = defaultValue;
		}
		
		CustomizableStrings() { }
                                                    
		CustomizableStrings(String defaultText) {
			this(false, defaultText);
		}
		
		/**
		 * Inside the packet tunnel, only constants declared with alwaysSet true keep their
		 * default. All others return early and keep the empty string.
		 */
		CustomizableStrings(boolean alwaysSet, String defaultText) {
			if (!alwaysSet && Platform.isPacketTunnel()) { return; }
			
			_default = defaultText;
		}

		/**
		 * Same packet tunnel rule as the text constructor, applied to array defaults that getArray
		 * reads.
		 */
		CustomizableStrings(String[] defaultTexts) {
			this(false, defaultTexts);
		}
		
		CustomizableStrings(boolean alwaysSet, String[] defaultTexts) {
			if (!alwaysSet && Platform.isPacketTunnel()) { return; }
			
			_default = defaultTexts;
		}		
    };
	
    /*
     * Configuration is made up of an additional level of abstraction containing the language and localized text
     *
     * configuration JSON object
     * 	defaultLanguage - language (2 chars) followed by country (2 chars) used when no better match exists
     *  isSameKeysInAllLangs - when true, all keys in textByLanguage must contain the same keys (except default)
     * 	textByLanguage - map of key (language) to values (key/value pair of localized Text) 
     */
    private String defaultLanguage = Locale.ENGLISH.getLanguage() + Locale.US.getCountry();
    /**
     * The outer key is a four-character language-plus-country code such as frFR, and the inner map
     * goes from text id to text. A value that is itself a key in the same inner map is followed as
     * an alias. Values are read with unchecked casts, which is why getArray also accepts a List or
     * String[] stored here.
     */
    private Map<String, Map<String, String> > textByLanguage = new HashMap<String, Map<String, String> >();
    /**
     * When non-empty, this code replaces the JVM default locale in every lookup made through this
     * instance.
     */
    private String userLanguageCountryOverride = null; // not using default here as this API defers to the java.util.Locale when not defined
    /**
     * When true and more than one language is configured, validate requires the non-default
     * languages to share one key set and checks their codes.
     */
    private boolean isSameKeysInAllLangs = false;
    
    /*
     * Config accessors
     */
     
     
    public String getDefaultLanguage() {
    	return defaultLanguage;
    }
	
	public boolean isSameKeysInAllLangs() {
		return isSameKeysInAllLangs;
	}

    /**
     * Returns the live map rather than a copy, so changes made through it affect later lookups.
     */
    public Map<String, Map<String, String> > getTextByLanguage() {
    	return textByLanguage;
    }

    /**
     * Not checked here; validate enforces the four-character code.
     */
    public void setDefaultLanguage(String defaultLanguage) {
    	this.defaultLanguage = defaultLanguage;
    }
    

    public void setSameKeysInAllLangs(boolean isSameKeysInAllLangs) {
    	this.isSameKeysInAllLangs = isSameKeysInAllLangs;
    }

    /**
     * Replaces the whole set of tables; lookups use the new map at once, and validate is not
     * rerun.
     */
    public void setTextByLanguage(Map<String, Map<String, String> > textByLanguage) {
    	this.textByLanguage = textByLanguage;
    }
	
    /**
     * A null or empty value makes lookups fall back to the JVM default locale.
     */
    public void setUserLanguageCountryOverride(String userLanguageCountryOverride) {
    	this.userLanguageCountryOverride = userLanguageCountryOverride;
    }

    /**
     * Stops at the first broken rule with IllegalStateException or IllegalArgumentException. The
     * checks run in order: default language, then enum constants, then cross-language keys.
     */
    @Override
	public void validate() throws IllegalArgumentException {
		// in the packet tunnel, validation only runs when checks are enabled
		if (Platform.isPacketTunnel() && !Preconditions2.isEnabled()) 
			return;
    	
		// The code needs at least four characters, two for the language and two for the country.
		// For example, "enUS" passes because "en" is in Locale.getISOLanguages() and "US" is in
		// Locale.getISOCountries(). "ENus" fails the language check, since ISO language codes are
		// lowercase and country codes are uppercase.
		if (StringUtils.isEmpty(defaultLanguage) || defaultLanguage.length() < 4) {
			throw new IllegalStateException("defaultLanguage cannot be empty. Must define language (2 chars) followed by county (2 chars)");
		}
		else if (!isValidLanguage(defaultLanguage)) throw new IllegalArgumentException("default language not supported: " + defaultLanguage);
		else if (!isValidCountry(defaultLanguage)) throw new IllegalArgumentException("default country not supported: " + defaultLanguage);
		
		// verify enums - "on" and "off" are not allowed as text ids
		CustomizableStrings customStrings[] = CustomizableStrings.class.getEnumConstants(); 
		// Collects every constant whose default equals its own name, so the error lists all of
		// them at once.
		String disallowedStrings = "";
		
		// verify the enum is being used as it should, i.e. as a key-name and not case-sensitive all-sensitive value name
		for (CustomizableStrings string : customStrings) {  
			// A constant named on or off fails immediately, before the default check.
			if (NOT_ALLOWED_TEXT_IDS.contains(string.name()))
				throw new IllegalStateException("CustomizableStrings contains a name not allowed: " + string.name());
			
			try {
				// A default equal to the constant's name would make getString's alias step look up
				// the same id again, and get would also read that result as a miss.
				if (string.name().equals(string.getDefault())) disallowedStrings += " " + string.name(); 
			}
			catch (Exception e) { 
				// the casting to string on the textId enum is not clearly defined so catching all errors here
			}
		}
		
		// enforce enum key name is not equal to value name, don't allow case-sensitive all values
		if (disallowedStrings.length() > 0) 
			throw new IllegalStateException("CustomizableStrings enums cannot have a default value equal to their enum name: " + disallowedStrings);
	
		
		// Language-code and key-consistency checks run only when there are two or more languages
		// and the flag is set; otherwise the tables and their keys are accepted as they are.
		if (textByLanguage.size() > 1 && isSameKeysInAllLangs) { // only support multiples languages if define same keys in all languages
		
			// A list gives stable indices for the pairwise loops; its order follows the map's
			// iteration order.
			List<String> languages = new ArrayList<String>(textByLanguage.keySet());
			for (String lang : languages) {
				// Each table key must pass the same checks as defaultLanguage, so a key shorter
				// than four characters fails the country check.
				if (!isValidLanguage(lang)) throw new IllegalArgumentException("language not supported: " + lang);
				else if (!isValidCountry(lang)) throw new IllegalArgumentException("country not supported: " + lang);
			}
	
			// string collection of text for each language
			Set<String> stringSet = null; 
			
			// iterate over all languages to verify all contain same textId's
			for (int i = 0; i < languages.size() - 1; i++) {
				// ignore default text
				if (defaultLanguage.equals(languages.get(i))) continue;
				
				// The outer index stops before the last language, since each pair is compared once
				// from its earlier member. As a result, the enum-name check further down never
				// runs for the language in the last position. The default language is skipped on
				// both sides, so it may define any subset or superset of the keys.
				stringSet = textByLanguage.get((languages.get(i))).keySet();
					
				// compare against all other string collections
				for (int j = i + 1; j < languages.size(); j++) {
					// ignore default text
					if (defaultLanguage.equals(languages.get(j))) continue;
				
					Set<String> comparisonStringSet = textByLanguage.get((languages.get(j))).keySet();
					
					boolean isEqual = false;
					// On J2Objc, equality here means equal key counts; elsewhere the two key sets
					// must match exactly.
					if (Platform.isJ2Objc()) { // on J2Objc only the key counts are compared
						isEqual = stringSet.size() == comparisonStringSet.size();
					} 
					else {
						isEqual = stringSet.equals(comparisonStringSet);
					}
					
					// trigger error if not equal
					if (!isEqual) 
						throw new IllegalStateException("All localized languages must define the same textId keys. There is a difference between '" 
														+ languages.get(i) + "' and '" + languages.get(j));
				}
				
				// compare static configured string set to the one assigned to the configuration
				if (Preconditions2.isEnabled()) {
					// Every key of this language must be a CustomizableStrings name. valueOf
					// throws IllegalArgumentException for an unknown name, which is rethrown as
					// IllegalStateException naming the key. The non-null check itself always
					// holds, since valueOf never returns null.
					List<String> setAsList = new ArrayList<String>(stringSet);
					for (int k = 0; k < setAsList.size(); k++) {
						String textId = setAsList.get(k);
						try {
							Preconditions2.check(CustomizableStrings.valueOf(textId) != null);
						}
						catch (IllegalArgumentException e) {
							throw new IllegalStateException("Unknown localized string: " + textId) ;
						}
					}
				}
			} 
		} 
	}

    /*
     * Utility
     */
    
    public static boolean isValidLanguage(String languageCountryCode) {
    
        // Only the first two characters are compared, against the lowercase codes from
        // Locale.getISOLanguages(); null or a string shorter than two characters is invalid.
        if (languageCountryCode == null || languageCountryCode.length() < 2 ) return false;
        
        String language = languageCountryCode.substring(0, 2);
        
        boolean isValid = false;
        for (String key : Locale.getISOLanguages()) {
            if (language.equals(key)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }
    
    
    public static boolean isValidCountry(String languageCountryCode) {
    
        // The characters at positions two and three are matched against the uppercase codes from
        // Locale.getISOCountries(). For example, "frFR" passes, while "frfr" and "fr" fail.
        if (languageCountryCode == null || languageCountryCode.length() < 4 ) return false;
        
        String country = languageCountryCode.substring(2, 4);
        
        boolean isValid = false;
        for (String key : Locale.getISOCountries()) {
            if (country.equals(key)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }    

    /**
     * Sets the appName default only while appName resolves to an empty string, meaning no table
     * supplies non-empty text and no earlier call has set a default. Once a non-empty default is
     * set, later calls leave it unchanged, so the first caller wins. Because the enum is shared,
     * the change applies process-wide.
     */
    public static void setAppNameDefault(String defaultAppName) {
        CustomizableStrings appNameString = CustomizableStrings.appName;
        // only apply when no app name is configured
        if (StringUtils.isEmpty(get(appNameString.name()))) {
            appNameString.setDefault(defaultAppName);
        }
    }
    
    /**
     * Uses the override, or the JVM default locale's language joined to its country, so "en" and
     * "US" give "enUS".
     */
    public String getBestLanguageCountryMatchOrNull() {
        return getBestLanguageCountryMatchOrNull(getCurrentLanguageAndCountryCode());
    }   	
 
    /**
     * Exact match first, otherwise the first configured language with the same 2 char language code.
     */
    public String getBestLanguageCountryMatchOrNull(String languageCountryCode) {	
    	// For example, with tables enUS and frFR, "frCA" has no exact entry, so its language "fr"
    	// selects frFR; "deDE" matches nothing and yields null. When several tables share a
    	// language, such as enUS and enGB for "enAU", the choice depends on HashMap iteration
    	// order.
    	String result = null;
		// exact match search
		if (textByLanguage.containsKey(languageCountryCode)) result = languageCountryCode;
	
		// approx match search
		if (result == null) {
			// The input code and every table key need at least two characters; otherwise substring
			// throws StringIndexOutOfBoundsException.
			String languageOnly = languageCountryCode.substring(0, 2);
			for (Map.Entry<String, Map<String, String> > entry : textByLanguage.entrySet()) {
				if (languageOnly.equals(entry.getKey().substring(0, 2))) {
					result = entry.getKey();
					break;
				}
			}
		}
		return result;
    }

    /**
     * Sets the override on the process-wide configuration's instance, not on any other
     * LocalizedTextConfig; null or empty restores the JVM locale.
     */
    public static void setUserLanguageCountry(String locale) {
        MoboConfigInstance.get().getLocalizedText().setUserLanguageCountryOverride(locale);
    }

    /**
     * True when the best-matching table for the current locale has the id, or when the current
     * language is English and the constant's default is non-empty. Array defaults count as
     * non-empty because an array's toString is never empty. An alias default counts even if its
     * target resolves to empty text. A non-English locale with no table entry returns false even
     * when default text exists.
     */
    public boolean hasTranslation(CustomizableStrings value) {
    	String locale = getCurrentLanguageAndCountryCode();
        Map<String, String> bestLocaleMap = getLanguageMapOrNull(locale);
        return
        	// have Configured translation
        	(bestLocaleMap != null && bestLocaleMap.containsKey(value.name()))
			// don't have translation but have non-empty English default
			|| (locale.startsWith(Locale.ENGLISH.getLanguage())
			&& value._default != null
			&& !StringUtils.isEmpty(value._default.toString()));
	}

    /**
     * Resolves through the process-wide configuration instance, not through any particular
     * LocalizedTextConfig.
     */
    public static String get(CustomizableStrings value) {
    	return get(value.name());
    }

    /**
     * Returns null for null. Otherwise it returns the text from getString, and when that text
     * equals the id, which is how getString signals that nothing resolved, it tries the enum
     * default directly. An id that is not a constant, or whose default is an array, leaves the id
     * as the result, so unknown ids come back unchanged.
     */
    public static String get(String value) {
    	if (value == null) { return null; }
    	
    	// Ids holding array text must be read through getArray instead, since this cast fails for
    	// a List or String[].
    	String result = (String)MoboConfigInstance.get().getLocalizedText().getString(value);
    	// A table entry that maps an id to itself also lands here, and so yields the enum default.
    	if (result.equals(value)) {
    		try {

    			result = (String)CustomizableStrings.valueOf(value).getDefault();
    		} catch (Exception ex) { } // Fall through to default
    	}
    	return result;
    }

    /**
     * Reads array text. When nothing is configured under the id, getString returns the id itself,
     * and the enum's array default is cloned so the in-place resolution below does not overwrite
     * the shared default. Each element is then passed through get, turning constant names into
     * their text.
     */
    public static String[] getArray(String path) {
    	if (path == null) { return null; }
    	Object value = MoboConfigInstance.get().getLocalizedText().getString(path);
    	String[] result;

    	// For an id that is not a constant, valueOf throws IllegalArgumentException here, and for
    	// a constant with a text default the String[] cast throws.
    	if (value == null || path.equals(value)) {
    		/* Must be an enum inside the client */
    		result = ((String[])CustomizableStrings.valueOf(path).getDefault()).clone();

    	} else {
    		// A List is copied into a new array. A stored String[] is used as is, so the loop
    		// below writes resolved text back into that configured array.
    		if (value instanceof List) {
				List<String> list = (List<String>)value;
				result = list.toArray(new String[]{});
			} else {
				result = (String[])value;
			}
    	}
    	
    	// For example, serverRegionNamesNondev yields serverAutoSelectName's text, "Auto select"
    	// unless configured, followed by "US West", "US East" and the other names as written.
    	for (int i = 0; i < result.length; i++) {
    		result[i] = get(result[i]);
    	}
    	
    	return result;
    }
    
    /**
     * Core lookup. It replaces a short code with defaultLanguage, finds the best table and follows
     * aliases inside it. When the table or key is missing, it falls back to the constant's text
     * default, which is itself resolved as a possible alias in the same language. When nothing
     * applies it returns the id itself, which get relies on to detect a miss.
     */
    @SuppressWarnings("unchecked")
	private <T> T getString(String languageCountryCode, String textId) {

    	// For example, "en" has only two characters, so it is logged and replaced with
    	// defaultLanguage, which is "enUS" unless configured otherwise.
    	if (StringUtils.isEmpty(languageCountryCode) || languageCountryCode.length() < 4) { 
    		LOGGER.error("getString - languageCountryCode must define a language (2 chars) concatenated with country (2 chars): {} - fallback to default: {}", languageCountryCode, defaultLanguage);
    		languageCountryCode = defaultLanguage;
    	}

    	Map<String, String> bestLocaleMap = getLanguageMapOrNull(languageCountryCode);
    	// With no table for the requested language, the lookup is retried once in the default
    	// language. The equality check stops that retry from repeating when the default language
    	// has no table either.
    	if (bestLocaleMap == null) {
    		// use default language if able
    		if (!languageCountryCode.equals(defaultLanguage)) {
    			return (T)getString(defaultLanguage, textId);
    		}
    	}
    	else {
        	// A table that exists but lacks the id goes straight to the enum default below,
        	// without consulting the default language's table. For example, with tables enUS and
        	// frFR and locale frCA, an id missing from frFR yields the enum's English default even
        	// if enUS defines it.
        	T result = (T)bestLocaleMap.get(textId);
	    	if (result != null) {
	    		// check for alias 
	    		if (result instanceof String && !textId.equals(result) && bestLocaleMap.containsKey(result)) return (T)getString(languageCountryCode, (String)result);
	    		else return result;
	    	}
    	}

    	// fall through to default (English) which is already saved during enum creation
        try {
        	// valueOf throws for ids that are not constants, and the catch turns that into the
        	// plain id result.
        	CustomizableStrings cTextId = CustomizableStrings.valueOf(textId);
            // The text default is run through getString again so that an alias default reaches its
            // target's configured text. A plain default comes back unchanged unless a table key or
            // constant has exactly that name.
            if (cTextId.isDefaultInstanceOfString()) { 
            	// check for alias 
        		return (T)getString(languageCountryCode, String.valueOf((String)cTextId.getDefault()));
            }
        } catch (Exception ex) { }
        return (T)textId; // fall through. Probably a java resource string without a cusotmizable string counterpart.
    }       


    /**
     * Returns null when no table matches the code, even by language alone.
     */
    private Map<String, String> getLanguageMapOrNull(String languageCountryCode) {

    	String bestLocale = getBestLanguageCountryMatchOrNull(languageCountryCode);
        if (bestLocale == null) {
            return null;
        }

        Map<String, String> bestLocaleMap = textByLanguage.get(bestLocale);
        return bestLocaleMap;
    }

    /**
     * Uses the override first; otherwise joins the JVM default locale's language and country, so
     * "en" and "US" give "enUS". A locale without a country gives only two characters, which
     * getString then replaces with defaultLanguage.
     */
    private String getCurrentLanguageAndCountryCode() {
        if (!StringUtils.isEmpty(userLanguageCountryOverride)) {
            return userLanguageCountryOverride;
        }

        return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
    }
    
    /**
     * Looks up the id in the current locale; the static get and getArray reach it through the
     * process-wide instance.
     */
    private <T> T getString(String textId) {
    	return getString(getCurrentLanguageAndCountryCode(), textId);
    }
}

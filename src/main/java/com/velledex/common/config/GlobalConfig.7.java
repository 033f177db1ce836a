package com.velledex.common.config;

import com.velledex.common.config.smf.SSWFWebConfig;
import com.velledex.common.config.smf.SwfUiConfig;
import com.velledex.common.config.tmo.TmoBillingConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import java.util.HashMap;
import java.util.Map;

public class GlobalConfig implements MoboConfigBase {
  private NewFeatureConfig newFeatureConfig;
  /**
   * An array of dialog configs with no initializer; it stays null until
   * setPermissionRequestDialogConfig is called.
   */
  private PermissionRequestDialogConfig[] permissionRequestDialogConfig;
  /**
   * The map is keyed by Integer. It stays null until set, and the setter keeps the caller's map
   * reference.
   */
  private Map<Integer, String> procReaderSystemProcesses;
  private SimpleDialogConfig restoreFailedDialogConfig;

  private boolean multiUser = false;
  /**
   * Toasts are shown by default.
   */
  private boolean showToasts = true;
  private boolean offlineDisabled = false;
  /**
   * Software updates default to Wi-Fi only.
   */
  private boolean softwareUpdateWifiOnly = true;

  // Server for problem report
  private String problemReportServerPostHandler = "/problem/report";
  /**
   * Defaults to 443, and problemReportSSL defaults to true. If only one of them is changed, the
   * port and the SSL flag can disagree.
   */
  private int problemReportServerPort = 443;
  private boolean problemReportSSL = true;

  private boolean postStatsToMmcOverWifiOnly = false;
  /**
   * Usage stats default to being posted. Phone number, system info and IP address posting all
   * default to off.
   */
  private boolean postUsageStatsDefault = true;
  private boolean postPhoneNumberToMmc = false;
  private boolean postPhoneNumberToMmcWhenDisabled = false;
  private boolean postSystemInfoToMmc = false;
  private boolean postIpAddressToMmc = false;
  /**
   * Wi-Fi sessions are posted by default, unlike the other per-item posts above.
   */
  private boolean postWifiSessionsToMmc = true;
  /**
   * Defaults to 12 hours and is kept as a whole number of hours.
   */
  private int sessionRevalidationIntervalHours = 12;
  private boolean multiLanguageCache = false;

  private boolean skipYamlUpdate = false;

  private boolean obfuscateStatUrls = false;

  /**
   * Nested configs with an initializer start non-null. Those declared without one, such as
   * restrictNetworkConfig or notifications, stay null until set.
   */
  private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();
  private ReportConfig reporting = new ReportConfig();
  /**
   * Defaults to 5000. It is replaced only through setSqlimit.
   */
  private int sqLimit = 5000;
  /**
   * Defaults to 32 days.
   */
  private int socVerificationIntevalDays = 32;
  @Deprecated
  private String optimizationLevel = null;
  private OptimizeConfig optimizeConfig = null;
  /**
   * This level is held as a String, so callers compare text, not a number.
   */
  private String networksToSecureLevel = "1";

  /**
   * The double-brace initializer builds an anonymous HashMap subclass that holds a reference to
   * this GlobalConfig. Keys and values are identical, so lookups by name return the same name.
   */
  private Map<String, String> oemWhitelist = new HashMap<String, String>() {
    {
      put("Samsung", "Samsung");
      put("Sony", "Sony");
      put("HTC", "HTC");
    }
  };

  private boolean moboCachedResponseAsNotModified = false;

  /**
   * Defaults to true, while the sibling flag moboCachedResponseAsNotModified defaults to false.
   */
  private boolean moboCacheFromBrowserCacheStats = true;

  /**
   * 500 * 1024 * 1024 is 524,288,000 bytes. That fits in an int, but a limit above about 2047 MB
   * would overflow, so larger sizes need a wider type.
   */
  private int problemReportMaxFileSize = 500 * 1024 * 1024; /* 500 MB */
  private boolean reportSyncStats = false;


  private boolean prDumpSysStats = false;
  private boolean prDumpAppStats = false;

  private boolean promptUsageAccess = false;
  private ProblemReportConfig problemReportConfig = new ProblemReportConfig();
  private SecurityConfig securityConfig = new SecurityConfig();

  private boolean showHiddenSettings = false;

  /**
   * Defaults to 8088. The setter accepts any int without checking the port range.
   */
  private int proxyPort = 8088;

  @Deprecated
  private String[] safeDns1 = new String[0];
  @Deprecated
  private String[] safeDns2 = new String[0];
  @Deprecated
  private String[] safeDns3 = new String[0];
  @Deprecated
  private boolean safeDnsEnabled = false;
  @Deprecated
  private String safeDnsLevel = "0";
  /**
   * The empty-string defaults here are kept as they are. Nothing in this class gives them meaning.
   */
  @Deprecated
  private String safeDnsPrimaryIpDefault = "";
  @Deprecated
  private String safeDnsSecondaryIpDefault = "";

  /**
   * Both header flags default to true.
   */
  private boolean returnCachedHeaders = true;
  private boolean removeChunkedTransferEncodingHeader = true;
  private boolean postMmcAccountStats = true;

  /**
   * The setter can replace this default instance with null, so the non-null start is not
   * guaranteed after binding.
   */
  private WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

  /**
   * From here on, primitive fields have no initializer and default to false or 0 until a setter
   * runs. Any interval or threshold left unset is therefore 0.
   */
  private boolean placeShifting;
  private boolean showNotificationBar;
  private String serverRegion;
  private boolean perSiteShowing;
  private boolean saveToSdCard;
  private long productUpdateInterval;
  private long secondsBeforeNewWifiSession;
  private boolean promptAccessCoarseLocation;
  private boolean promptAccessFineLocation;
  private boolean promptReadPhoneState;
  private int retryPurchaseSyncTimes;
  private long retryPurchaseSyncDelay;
  private long proxyManagerAlarmInterval;
  private boolean sendDcpDisableBroadcast;
  private RestrictNetworkConfig restrictNetworkConfig;
  private DataWhitelistAppConfig[] optimizeAppsWhitelist;
  private DataWhitelistDomainConfig[] optimizeDomainsWhitelist;
  private DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig;
  private SimRestrictionConfig simRestrictionConfig;
  private String naiDomain;
  private String partner;
  private boolean protectSecureWifis;
  private int shutdownFrequencyDisableThreshold;
  private int shutdownFrequencyDisablePeriodMillis;
  private boolean send502Response;
  private boolean send502ResponseForTunnel;
  /**
   * This is a boxed Integer with no initializer, so it stays null until the setter runs. Readers
   * must handle null rather than expect 0.
   */
  private Integer processWatcherRmiTimeout;
  private int startupDelay;
  /**
   * Six String fields are declared on one line. Each has its own setter and starts null.
   */
  private String pbk, pb1, pb2, pb3, pb4, pb5;
  private NotificationsConfig notifications;
  private SetupWizardConfig setupWizardConfig;
  private OpenWifiDetectionConfig openWifiDetectionConfig;

  /**
   * Nested settings for keyboard handling. Third-party keyboards are allowed unless config turns
   * them off.
   */
  public static class SecurityConfig implements MoboConfigBase {
    public boolean allow3PKeyboards = true;

    public boolean isAllow3PKeyboards() {
      return allow3PKeyboards;
    }

    public void setAllow3PKeyboards(boolean allow3PKeyboards) {
      this.allow3PKeyboards = allow3PKeyboards;
    }

    /**
     * There are no fields to check, so validation always passes.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
  }



  public void setMoboCacheFromBrowserCacheStats(boolean moboCacheFromBrowserCacheStats) {
    this.moboCacheFromBrowserCacheStats = moboCacheFromBrowserCacheStats;
  }

  public void setMoboCachedResponseAsNotModified(boolean moboCachedResponseAsNotModified) {
    this.moboCachedResponseAsNotModified = moboCachedResponseAsNotModified;
  }

  public void setMultiLanguageCache(boolean multiLanguageCache) {
    this.multiLanguageCache = multiLanguageCache;
  }

  public void setMultiUser(boolean multiUser) {
    this.multiUser = multiUser;
  }

  public void setNaiDomain(String naiDomain) {
    this.naiDomain = naiDomain;
  }

  public void setNetworksToSecureLevel(String networksToSecureLevel) {
    this.networksToSecureLevel = networksToSecureLevel;
  }

  public void setNewFeatureConfig(NewFeatureConfig newFeatureConfig) {
    this.newFeatureConfig = newFeatureConfig;
  }

  public void setNotifications(NotificationsConfig notifications) {
    this.notifications = notifications;
  }

  public void setObfuscateStatUrls(boolean obfuscateStatUrls) {
    this.obfuscateStatUrls = obfuscateStatUrls;
  }

  /**
   * This replaces the whole map, so the three default entries are lost unless the new map repeats
   * them. The caller's map is kept by reference, not copied.
   */
  public void setOemWhitelist(Map<String, String> oemWhitelist) {
    this.oemWhitelist = oemWhitelist;
  }

  public void setOfflineDisabled(boolean offlineDisabled) {
    this.offlineDisabled = offlineDisabled;
  }

  public void setOpenWifiDetectionConfig(OpenWifiDetectionConfig openWifiDetectionConfig) {
    this.openWifiDetectionConfig = openWifiDetectionConfig;
  }

  /**
   * This is deprecated but still stored, so existing config keys keep binding.
   */
  @Deprecated
  public void setOptimizationLevel(String optimizationLevel) {
    this.optimizationLevel = optimizationLevel;
  }

  public void setOptimizeAppsWhitelist(DataWhitelistAppConfig[] optimizeAppsWhitelist) {
    this.optimizeAppsWhitelist = optimizeAppsWhitelist;
  }

  public void setOptimizeConfig(OptimizeConfig optimizeConfig) {
    this.optimizeConfig = optimizeConfig;
  }

  public void setOptimizeDomainsWhitelist(DataWhitelistDomainConfig[] optimizeDomainsWhitelist) {
    this.optimizeDomainsWhitelist = optimizeDomainsWhitelist;
  }

  /**
   * The bean property is "optimizeWhitelistUpdateConfig", while the field is
   * whitelistUpdateNotificationConfig.
   */
  public void setOptimizeWhitelistUpdateConfig(
      DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig) {
    this.whitelistUpdateNotificationConfig = whitelistUpdateNotificationConfig;
  }

  /**
   * The bean property here is "packetTunnelConfig", while the field is named packetTunnel.
   */
  public void setPacketTunnelConfig(PacketTunnelConfig packetTunnel) {
    this.packetTunnel = packetTunnel;
  }

  public void setPartner(String partner) {
    this.partner = partner;

  }

  public void setPb1(String pb1) {
    this.pb1 = pb1;

  }

  public void setPb2(String pb2) {
    this.pb2 = pb2;

  }

  public void setPb3(String pb3) {
    this.pb3 = pb3;

  }

  public void setPb4(String pb4) {
    this.pb4 = pb4;

  }

  public void setPb5(String pb5) {
    this.pb5 = pb5;

  }

  public void setPbk(String pbk) {
    this.pbk = pbk;

  }

  public void setPerSiteShowing(boolean perSiteShowing) {
    this.perSiteShowing = perSiteShowing;
  }

  public void setPermissionRequestDialogConfig(
      PermissionRequestDialogConfig[] permissionRequestDialogConfig) {
    this.permissionRequestDialogConfig = permissionRequestDialogConfig;
  }

  public void setPlaceShifting(boolean placeShifting) {
    this.placeShifting = placeShifting;

  }

  public void setPostIpAddressToMmc(boolean postIpAddressToMmc) {
    this.postIpAddressToMmc = postIpAddressToMmc;
  }

  public void setPostMmcAccountStats(boolean postMmcAccountStats) {
    this.postMmcAccountStats = postMmcAccountStats;
  }

  public void setPostPhoneNumberToMmc(boolean postPhoneNumberToMmc) {
    this.postPhoneNumberToMmc = postPhoneNumberToMmc;
  }

  public void setPostPhoneNumberToMmcWhenDisabled(boolean postPhoneNumberToMmcWhenDisabled) {
    this.postPhoneNumberToMmcWhenDisabled = postPhoneNumberToMmcWhenDisabled;
  }

  public void setPostStatsToMmcOverWifiOnly(boolean postStatsToMmcOverWifiOnly) {
    this.postStatsToMmcOverWifiOnly = postStatsToMmcOverWifiOnly;
  }

  public void setPostSystemInfoToMmc(boolean postSystemInfoToMmc) {
    this.postSystemInfoToMmc = postSystemInfoToMmc;
  }

  public void setPostUsageStatsDefault(boolean postUsageStatsDefault) {
    this.postUsageStatsDefault = postUsageStatsDefault;
  }

  public void setPostWifiSessionsToMmc(boolean postWifiSessionsToMmc) {
    this.postWifiSessionsToMmc = postWifiSessionsToMmc;
  }

  public void setPrDumpAppStats(boolean prDumpAppStats) {
    this.prDumpAppStats = prDumpAppStats;
  }

  public void setPrDumpSysStats(boolean prDumpSysStats) {
    this.prDumpSysStats = prDumpSysStats;
  }

  public void setProblemReportConfig(ProblemReportConfig problemReportConfig) {
    this.problemReportConfig = problemReportConfig;
  }

  /**
   * No bound check is made, so a zero or negative size is stored as given.
   */
  public void setProblemReportMaxFileSize(int problemReportMaxFileSize) {
    this.problemReportMaxFileSize = problemReportMaxFileSize;
  }

  public void setProblemReportSSL(boolean problemReportSSL) {
    this.problemReportSSL = problemReportSSL;
  }

  public void setProblemReportServerPort(int problemReportServerPort) {
    this.problemReportServerPort = problemReportServerPort;
  }

  public void setProblemReportServerPostHandler(String problemReportServerPostHandler) {
    this.problemReportServerPostHandler = problemReportServerPostHandler;
  }

  public void setProcReaderSystemProcesses(Map<Integer, String> procReaderSystemProcesses) {
    this.procReaderSystemProcesses = procReaderSystemProcesses;
  }

  /**
   * The setter takes a primitive int, so once it runs the field can no longer be null.
   */
  public void setProcessWatcherRmiTimeout(int processWatcherRmiTimeout) {
    this.processWatcherRmiTimeout = processWatcherRmiTimeout;
  }

  public void setProductUpdateInterval(long productUpdateInterval) {
    this.productUpdateInterval = productUpdateInterval;
  }

  public void setPromptAccessCoarseLocation(boolean promptAccessCoarseLocation) {
    this.promptAccessCoarseLocation = promptAccessCoarseLocation;
  }

  public void setPromptAccessFineLocation(boolean promptAccessFineLocation) {
    this.promptAccessFineLocation = promptAccessFineLocation;
  }

  public void setPromptReadPhoneState(boolean promptReadPhoneState) {
    this.promptReadPhoneState = promptReadPhoneState;
  }

  public void setPromptUsageAccess(boolean promptUsageAccess) {
    this.promptUsageAccess = promptUsageAccess;
  }

  public void setProtectSecureWifis(boolean protectSecureWifis) {
    this.protectSecureWifis = protectSecureWifis;
  }

  public void setProxyForwardingConfig(
      WifiPrivacyOnlyProxyForwardingConfig proxyForwardingConfig) {
    this.proxyForwardingConfig = proxyForwardingConfig;
  }

  public void setProxyManagerAlarmInterval(long proxyManagerAlarmInterval) {
    this.proxyManagerAlarmInterval = proxyManagerAlarmInterval;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public void setRemoveChunkedTransferEncodingHeader(boolean removeChunkedTransferEncodingHeader) {
    this.removeChunkedTransferEncodingHeader = removeChunkedTransferEncodingHeader;
  }

  public void setReportSyncStats(boolean reportSyncStats) {
    this.reportSyncStats = reportSyncStats;
  }

  public void setReporting(ReportConfig reporting) {
    this.reporting = reporting;
  }


  public void setRestoreFailedDialogConfig(SimpleDialogConfig restoreFailedDialogConfig) {
    this.restoreFailedDialogConfig = restoreFailedDialogConfig;
  }

  public void setRestrictNetworkConfig(RestrictNetworkConfig restrictNetworkConfig) {
    this.restrictNetworkConfig = restrictNetworkConfig;
  }

  /**
   * This is a long, while the matching retry count is an int. The unit is not fixed in this class.
   */
  public void setRetryPurchaseSyncDelay(long retryPurchaseSyncDelay) {
    this.retryPurchaseSyncDelay = retryPurchaseSyncDelay;
  }

  public void setRetryPurchaseSyncTimes(int retryPurchaseSyncTimes) {
    this.retryPurchaseSyncTimes = retryPurchaseSyncTimes;
  }

  public void setReturnCachedHeaders(boolean returnCachedHeaders) {
    this.returnCachedHeaders = returnCachedHeaders;
  }

  /**
   * This stores the caller's array reference, not a copy, so later changes to that array show up
   * here.
   */
  public void setSafeDns1(String[] safeDns1) {
    this.safeDns1 = safeDns1;
  }

  public void setSafeDns2(String[] safeDns2) {
    this.safeDns2 = safeDns2;
  }

  public void setSafeDns3(String[] safeDns3) {
    this.safeDns3 = safeDns3;
  }

  public void setSafeDnsEnabled(boolean safeDnsEnabled) {
    this.safeDnsEnabled = safeDnsEnabled;
  }

  public void setSafeDnsLevel(String safeDnsLevel) {
    this.safeDnsLevel = safeDnsLevel;
  }

  public void setSafeDnsPrimaryIpDefault(String safeDnsPrimaryIpDefault) {
    this.safeDnsPrimaryIpDefault = safeDnsPrimaryIpDefault;
  }

  public void setSafeDnsSecondaryIpDefault(String safeDnsSecondaryIpDefault) {
    this.safeDnsSecondaryIpDefault = safeDnsSecondaryIpDefault;
  }

  public void setSaveToSdCard(boolean saveToSdCard) {
    this.saveToSdCard = saveToSdCard;
  }

  public void setSecondsBeforeNewWifiSession(long secondsBeforeNewWifiSession) {
    this.secondsBeforeNewWifiSession = secondsBeforeNewWifiSession;
  }

  public void setSecurityConfig(SecurityConfig securityConfig) {
    this.securityConfig = securityConfig;
  }

  public void setSend502Response(boolean send502Response) {
    this.send502Response = send502Response;
  }

  /**
   * The setter name ends in "Tunnels" but the field is send502ResponseForTunnel. Setter-based
   * binders will look for the property "send502ResponseForTunnels".
   */
  public void setSend502ResponseForTunnels(boolean send502ResponseForTunnel) {
    this.send502ResponseForTunnel = send502ResponseForTunnel;
  }

  public void setSendDcpDisableBroadcast(boolean sendDcpDisableBroadcast) {
    this.sendDcpDisableBroadcast = sendDcpDisableBroadcast;
  }

  public void setServerRegion(String serverRegion) {
    this.serverRegion = serverRegion;
  }

  /**
   * No bound check is made. A value of 0 or less is stored unchanged.
   */
  public void setSessionRevalidationIntervalHours(int sessionRevalidationIntervalHours) {
    this.sessionRevalidationIntervalHours = sessionRevalidationIntervalHours;
  }

  public void setSetupWizardConfig(SetupWizardConfig setupWizardConfig) {
    this.setupWizardConfig = setupWizardConfig;
  }

  public void setShowHiddenSettings(boolean showHiddenSettings) {
    this.showHiddenSettings = showHiddenSettings;
  }

  public void setShowNotificationBar(boolean showNotificationBar) {
    this.showNotificationBar = showNotificationBar;
  }


  public void setShowToasts(boolean showToasts) {
    this.showToasts = showToasts;
  }

  /**
   * This is held in an int of milliseconds, so the largest period is about 24.8 days
   * (2,147,483,647 ms).
   */
  public void setShutdownFrequencyDisablePeriodMillis(int shutdownFrequencyDisablePeriodMillis) {
    this.shutdownFrequencyDisablePeriodMillis = shutdownFrequencyDisablePeriodMillis;
  }

  public void setShutdownFrequencyDisableThreshold(int shutdownFrequencyDisableThreshold) {
    this.shutdownFrequencyDisableThreshold = shutdownFrequencyDisableThreshold;
  }

  public void setSimRestrictionConfig(SimRestrictionConfig simRestrictionConfig) {
    this.simRestrictionConfig = simRestrictionConfig;
  }

  public void setSkipYamlUpdate(boolean skipYamlUpdate) {
    this.skipYamlUpdate = skipYamlUpdate;
  }

  /**
   * No bound check is made. A value of 0 or less is stored unchanged.
   */
  public void setSocVerificationIntevalDays(int socVerificationIntevalDays) {
    this.socVerificationIntevalDays = socVerificationIntevalDays;
  }

  public void setSoftwareUpdateWifiOnly(boolean softwareUpdateWifiOnly) {
    this.softwareUpdateWifiOnly = softwareUpdateWifiOnly;
  }

  /**
   * The lower-case "l" makes the bean property "sqlimit", not "sqLimit". Config keys must match
   * this spelling.
   */
  public void setSqlimit(int sqLimit) {
    this.sqLimit = sqLimit;
  }

  public void setSsidSettingsConfig(SSIDSettingsConfig ssidSettingsConfig) {
    this.ssidSettingsConfig = ssidSettingsConfig;
  }

  public void setSswfWebConfig(SSWFWebConfig sswfWebConfig) {
    this.sswfWebConfig = sswfWebConfig;
  }

  public void setStartupDelay(int startupDelay) {
    this.startupDelay = startupDelay;
  }

  public void setStatisticsReportingInterval(int statisticsReportingInterval) {
    this.statisticsReportingInterval = statisticsReportingInterval;
  }

  public void setStatsDebugFile(String statsDebugFile) {
    this.statsDebugFile = statsDebugFile;
  }

  public void setStatsEnabled(String statsEnabled) {
    this.statsEnabled = statsEnabled;
  }

  public void setStatusCheckMinutes(int statusCheckMinutes) {
    this.statusCheckMinutes = statusCheckMinutes;
  }

  public void setStatusCheckReportMinutes(int statusCheckReportMinutes) {
    this.statusCheckReportMinutes = statusCheckReportMinutes;
  }

  /**
   * The array reference is stored as given.
   */
  public void setStubbedRequests(RequestResponseConfig[] stubbedRequests) {
    this.stubbedRequests = stubbedRequests;
  }

  /**
   * The map is stored by reference, so later changes made by the caller apply here.
   */
  public void setSupportedBillingMethods(Map<String, String> supportedBillingMethods) {
    this.supportedBillingMethods = supportedBillingMethods;
  }

  public void setSwfUiConfig(SwfUiConfig swfUiConfig) {
    this.swfUiConfig = swfUiConfig;
  }

  public void setTakeOverAnotherActiveVpn(boolean takeOverAnotherActiveVpn) {
    this.takeOverAnotherActiveVpn = takeOverAnotherActiveVpn;
  }

  public void setTcpBlockConfig(PortBlockConfig tcpBlockConfig) {
    this.tcpBlockConfig = tcpBlockConfig;
  }

  public void setTestIntervalMinOffline(int testIntervalMinOffline) {
    this.testIntervalMinOffline = testIntervalMinOffline;
  }

  public void setThrottledApps(String[] throttledApps) {
    this.throttledApps = throttledApps;
  }

  /**
   * This is deprecated but still stored, so existing config keys keep binding.
   */
  @Deprecated
  public void setThrottledContentTypes(String[] throttledContentTypes) {
    this.throttledContentTypes = throttledContentTypes;
  }

  public void setThrottledDomains(String[] throttledDomains) {
    this.throttledDomains = throttledDomains;
  }

  public void setTmoBilling(TmoBillingConfig tmoBilling) {
    this.tmoBilling = tmoBilling;
  }

  public void setToggleEnabledUIConfig(ToggleEnabledUIConfig toggleEnabledUIConfig) {
    this.toggleEnabledUIConfig = toggleEnabledUIConfig;
  }

  public void setTrackWifiApLocation(boolean trackWifiApLocation) {
    this.trackWifiApLocation = trackWifiApLocation;
  }

  public void setTrackWifiAps(boolean trackWifiAps) {
    this.trackWifiAps = trackWifiAps;
  }

  public void setTrial(TrialConfig trial) {
    this.trial = trial;
  }

  public void setUdpBlockConfig(PortBlockConfig udpBlockConfig) {
    this.udpBlockConfig = udpBlockConfig;
  }

  /**
   * This is deprecated but still stored. The map is kept by reference.
   */
  @Deprecated
  public void setUdpIgnorePorts(Map<String, Integer> udpIgnorePorts) {
    this.udpIgnorePorts = udpIgnorePorts;
  }

  public void setUdpPort(int udpPort) {
    this.udpPort = udpPort;
  }

  /**
   * Boxed Integers are used, so the array may hold null entries. The array itself is not copied.
   */
  public void setUdpRestartPorts(Integer[] udpRestartPorts) {
    this.udpRestartPorts = udpRestartPorts;
  }

  /**
   * This is held as an int of milliseconds. For example, one hour is 3,600,000, well within range.
   */
  public void setUnexpectedInitializationDisablePeriodMillis(
      int unexpectedInitializationDisablePeriodMillis) {
    this.unexpectedInitializationDisablePeriodMillis = unexpectedInitializationDisablePeriodMillis;
  }

  public void setUnexpectedInitializationDisableThreshold(
      int unexpectedInitializationDisableThreshold) {
    this.unexpectedInitializationDisableThreshold = unexpectedInitializationDisableThreshold;
  }

  public void setUpdateCheckMinutes(int updateCheckMinutes) {
    this.updateCheckMinutes = updateCheckMinutes;
  }

  public void setUpdateNotificationIntervalTime(long updateNotificationIntervalTime) {
    this.updateNotificationIntervalTime = updateNotificationIntervalTime;
  }

  public void setUpdateNotificationMaxShowTimes(int updateNotificationMaxShowTimes) {
    this.updateNotificationMaxShowTimes = updateNotificationMaxShowTimes;
  }


  public void setUpdateWaitTime(long updateWaitTime) {
    this.updateWaitTime = updateWaitTime;
  }

  public void setUpgradeDownloadServer(String upgradeDownloadServer) {
    this.upgradeDownloadServer = upgradeDownloadServer;
  }

}

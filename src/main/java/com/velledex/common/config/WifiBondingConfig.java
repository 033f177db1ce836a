/*
 * Holds the Wi-Fi bonding settings: the load-balancing policy and its thresholds, double-tap, the
 * connection-test target, invalid domains, DNS heartbeat timings and domain patterns excluded from
 * connection resets. Policies live in parallel arrays indexed by position in policyNames, and the
 * starting wifi threshold and percent are read from the default policy's values while the fields
 * initialise. validate must run after loading. It checks the percent, fills the invalid-domain set
 * and compiles the blacklist patterns that isInvalidDomain and isResetConnectionBlacklistedDomain
 * read; before that, both checks find nothing. It also enforces that every enabledSsids value is
 * true.
 */
package com.velledex.common.config;

import com.velledex.common.config.utils.LocalizedYmlUtils;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WifiBondingConfig implements MoboConfigBase {
	/**
	 * Holds idle thresholds and the heartbeat interval in milliseconds, plus a query template for
	 * the DNS heartbeat.
	 */
	public static class DNSHeartbeatConfig implements MoboConfigBase {
		private long dnsIdleThresholdMS = 2000;
		private long dnsHeartbeatIntervalMS = 1000;
		private long tcpIdleThresholdMS = 5000;
		private long connectIdleThresholdMS = 2000;
		/**
		 * Every %%RANDOM6%% token is replaced afresh on each call to getDnsHeartbeatQuery, so the
		 * stored value stays a template.
		 */
		private String dnsHeartbeatQuery = "bond-hb-%%RANDOM6%%.bond.vendor.example";
		
		/**
		 * Not random: the value is the current epoch milliseconds modulo 1000000, zero-padded to
		 * six digits. For example, a clock value ending in 042317 yields "042317".
		 */
		private static String getRandom6() {
			return String.format(Locale.US, "%06d", (int) (System.currentTimeMillis() % 1000000));
		}
		
		public long getConnectIdleThresholdMS() {
			return connectIdleThresholdMS;
		}
		
		public long getDnsHeartbeatIntervalMS() {
			return dnsHeartbeatIntervalMS;
		}
		
		/**
		 * replaceAll reads the token as a regex, and '%' has no special meaning there, so the
		 * token matches literally. The replacement is only digits, so it needs no quoting.
		 */
		public String getDnsHeartbeatQuery() {
			return dnsHeartbeatQuery.replaceAll("%%RANDOM6%%", getRandom6());
		}
		
		public long getDnsIdleThresholdMS() {
			return dnsIdleThresholdMS;
		}
		
		public long getTcpIdleThresholdMS() {
			return tcpIdleThresholdMS;
		}
		
		public void setConnectIdleThresholdMS(long connectIdleThresholdMS) {
			this.connectIdleThresholdMS = connectIdleThresholdMS;
		}
		
		public void setDnsHeartbeatIntervalMS(long dnsHeartbeatIntervalMS) {
			this.dnsHeartbeatIntervalMS = dnsHeartbeatIntervalMS;
		}
		
		public void setDnsHeartbeatQuery(String dnsHeartbeatQuery) {
			this.dnsHeartbeatQuery = dnsHeartbeatQuery;
		}
		
		public void setDnsIdleThresholdMS(long dnsIdleThresholdMS) {
			this.dnsIdleThresholdMS = dnsIdleThresholdMS;
		}
		
		public void setTcpIdleThresholdMS(long tcpIdleThresholdMS) {
			this.tcpIdleThresholdMS = tcpIdleThresholdMS;
		}
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
		
	}
	
	private Map<String, Boolean> enabledSsids; // This must be left null for
												// default init
	private String[] policyNames = new String[] { "Conservative", "Moderate", "Aggressive" };
	/**
	 * Titles, texts and values line up by index with policyNames. Titles and texts pass through
	 * LocalizedYmlUtils.getLocalizedStringArray when they are read.
	 */
	private String[] policyDescriptionTitles = new String[] { "bondConservativeTitle", "bondModerateTitle", "Aggressive" };
	private String[] policyDescriptionTexts = new String[] { "bondConservativeText", "bondModerateText", "bondAggresiveText" };
	/**
	 * Each pair is {wifi threshold, load-balance percent}: index 0 becomes LBwifiThreshold as an
	 * int and index 1 becomes LBpercent as a string.
	 */
	private String[][] policyValues = new String[][] { { "9", "25" }, { "2", "40" }, { "1", "60" } };
	private String policy = "Conservative";
	private boolean LBenabled = false;
	private boolean doubleTap = false;
	/**
	 * This runs during field initialisation, so policyNames, policyValues and policy must be
	 * declared above it. With the default "Conservative" (index 0), it gives LBwifiThreshold 9 and
	 * LBpercent "25".
	 */
	private int LBwifiThreshold = Integer.parseInt(getPolicyValues()[0]);
	private String LBpercent = getPolicyValues()[1];
	private boolean LBRoaming = false;
	private boolean enableQualityAutoswitch = true;
	private int DTminRssi = -60;
	private boolean trackSignalLevel = true;
	private String[] cellularOnlyAgents = new String[0];
	private String connectionTestAddress = "8.8.8.8";
	private int connectionTestPort = 53;
	private boolean connectionTestSecure = false;
	private int connectionTestTimeoutMS = 5000;
	private boolean resetHandlersOnSwitch = true;
	private boolean loadBalanceThrottledRequests = false;
	private boolean checkBondingAllowed = false;
	private boolean isRequireWifiPrivacy = false;
	private boolean isKeepVpnRunningOnCellular = false;
	private boolean isFastActivityIgnoresResponsiveWifi = false;
	private boolean showBondNotifications = false;
	private boolean isTrackDeadZones = false;
	private String[] invalidDomains = new String[] { "invalid.example" };
	/**
	 * Filled only by validate from invalidDomains. Lookups are exact string matches.
	 */
	private final Set<String> invalidDomainsSet = new HashSet<String>();
	private DNSHeartbeatConfig dnsHeartbeatConfig = new DNSHeartbeatConfig();
	private int goodWifiConnectionsThreshold = 2;
	private int goodWifiReadsThreshold = 15;
	private int goodWifiDnsOverrideRssi = 10;
	private String[] resetConnectionBlacklistDomainRegexs = new String[] { "(?i)dcs-live.*apis\\.anvato\\.net.*" };
	/**
	 * Compiled from resetConnectionBlacklistDomainRegexs. It stays empty until the setter or
	 * validate runs.
	 */
	private List<Pattern> resetConnectionBlacklistDomainPatterns = new LinkedList<Pattern>();
	
	
	/**
	 * Rebuilds the compiled list from the regex strings; a regex that fails to compile throws
	 * IllegalStateException.
	 */
	private void makeResetConnectionBlacklistDomainPatterns() {
		// Clearing first means repeated rebuilds replace the patterns instead of appending
		// duplicates.
		resetConnectionBlacklistDomainPatterns.clear();
		// A null regex array leaves the list empty, so no domain is blacklisted.
		if (resetConnectionBlacklistDomainRegexs != null) {
			for (final String regex : resetConnectionBlacklistDomainRegexs) {
				try {
					resetConnectionBlacklistDomainPatterns.add(Pattern.compile(regex));
				}
				catch (final PatternSyntaxException e) {
					throw new IllegalStateException("Reset connection blacklist regex invalid: " + regex, e);
				}
			}
		}
	}
	
	public String[] getCellularOnlyAgents() {
		return cellularOnlyAgents;
	}
	
	public String getConnectionTestAddress() {
		return connectionTestAddress;
	}
	
	public int getConnectionTestPort() {
		return connectionTestPort;
	}
	
	public int getConnectionTestTimeoutMS() {
		return connectionTestTimeoutMS;
	}
	
	public int getDTminRssi() {
		return DTminRssi;
	}
	
	public DNSHeartbeatConfig getDnsHeartbeatConfig() {
		return dnsHeartbeatConfig;
	}
	
	/*
	 * We have to be more careful with this than other Map<String, Boolean> values. It isn't necessarily a list of all
	 * applicable SSIDs or one where some entries could be false/disabled. If it is not null, it is a ONLY a list of
	 * SSIDs for which bonding is ON! No other SSID should ever be bonded when this member is not null. Not null with a
	 * value of false for an arbitrary entry is invalid.
	 */
	public Map<String, Boolean> getEnabledSsids() throws NotFoundException {
		// Null means no SSID list is configured. This accessor reports that as NotFoundException,
		// while getEnabledSsidsOrNull returns the null as it is.
		if (enabledSsids == null)
			throw new NotFoundException();
		return enabledSsids;
	}
	
	public Map<String, Boolean> getEnabledSsidsOrNull() {
		return enabledSsids;
	}
	
	public int getGoodWifiConnectionsThreshold() {
		return goodWifiConnectionsThreshold;
	}
	
	public int getGoodWifiDnsOverrideRssi() {
		return goodWifiDnsOverrideRssi;
	}
	
	public int getGoodWifiReadsThreshold() {
		return goodWifiReadsThreshold;
	}
	
	public String[] getInvalidDomains() {
		return invalidDomains;
	}
	
	public String getLBpercent() {
		return LBpercent;
	}
	
	public int getLBwifiThreshold() {
		return LBwifiThreshold;
	}
	
	public String getPolicy() {
		return policy;
	}
	
	public String[] getPolicyDescriptionTexts() {
		return LocalizedYmlUtils.getLocalizedStringArray(policyDescriptionTexts);
	}
	
	public String[] getPolicyDescriptionTitles() {
		return LocalizedYmlUtils.getLocalizedStringArray(policyDescriptionTitles);
	}
	
	/**
	 * Matches names exactly and case-sensitively, and returns the index used for the parallel
	 * policy arrays.
	 */
	public int getPolicyIndex(String thePolicy) throws NotFoundException {
		for (int i = 0; i < policyNames.length; i++) {
			if (thePolicy.equals(policyNames[i]))
				return i;
		}
		throw new NotFoundException("Unknown policy: " + thePolicy);
	}
	
	public String[] getPolicyNames() {
		return policyNames;
	}
	
	/**
	 * Uses the current policy. For example, "Moderate" returns {"2", "40"}; a policy name not in
	 * policyNames becomes an IllegalStateException instead of a checked exception.
	 */
	public String[] getPolicyValues() {
		try {
			return getPolicyValues(policy);
		}
		catch (final NotFoundException e) {
			throw new IllegalStateException("Invalid policy: " + policy);
		}
	}
	
	public String[] getPolicyValues(String thePolicy) throws NotFoundException {
		return policyValues[getPolicyIndex(thePolicy)];
	}
	
	public String[] getResetConnectionBlacklistDomainRegexs() {
		return resetConnectionBlacklistDomainRegexs;
	}
	
	/**
	 * Pairs titles[i] with texts[i] as "\nTitle:\nText". The loop runs over the titles, so the
	 * texts array must be at least as long.
	 */
	public List<String> getSettingsDescriptions() {
		final List<String> rtn = new ArrayList<String>();
		String[] titles = getPolicyDescriptionTitles();
		String[] texts = getPolicyDescriptionTexts();
		for (int i = 0; i < titles.length; i++)
			rtn.add("\n" + titles[i] + ":\n" + texts[i]);
		return rtn;
	}
	
	public boolean isCheckBondingAllowed() {
		return checkBondingAllowed;
	}
	
	public boolean isConnectionTestSecure() {
		return connectionTestSecure;
	}
	
	public boolean isDoubleTap() {
		return doubleTap;
	}
	
	public boolean isEnableQualityAutoswitch() {
		return enableQualityAutoswitch;
	}
	
	/**
	 * Bonding counts as enabled when either load balancing or double-tap is on.
	 */
	public boolean isEnabled() {
		return LBenabled || doubleTap;
	}
	
	public boolean isFastActivityIgnoresResponsiveWifi() {
		return isFastActivityIgnoresResponsiveWifi;
	}
	
	/**
	 * Sees only the domains that validate has loaded into the set.
	 */
	public boolean isInvalidDomain(String domain) {
		return invalidDomainsSet.contains(domain);
	}
	
	public boolean isKeepVpnRunningOnCellular() {
		return isKeepVpnRunningOnCellular;
	}
	
	public boolean isLBRoaming() {
		return LBRoaming;
	}
	
	public boolean isLBenabled() {
		return LBenabled;
	}
	
	public boolean isLoadBalanceThrottledRequests() {
		return loadBalanceThrottledRequests;
	}
	
	public boolean isRequireWifiPrivacy() {
		return isRequireWifiPrivacy;
	}
	
	/**
	 * Uses matches(), so a pattern must cover the whole domain string. It returns true at the
	 * first pattern that matches and false when the list is empty.
	 */
	public boolean isResetConnectionBlacklistedDomain(String domain) {
		for (Pattern bannedPattern : resetConnectionBlacklistDomainPatterns) {
			if (bannedPattern.matcher(domain).matches())
				return true;
		}
		return false;
	}
	
	public boolean isResetHandlersOnSwitch() {
		return resetHandlersOnSwitch;
	}
	
	public boolean isShowBondNotifications() {
		return showBondNotifications;
	}

	/** Whether the bonding status is shown in a notification (the same switch as showBondNotifications). */
	public boolean isNotifyBonding() {
		return showBondNotifications;
	}
	
	public boolean isTrackDeadZones() {
		return isTrackDeadZones;
	}
	
	public boolean isTrackSignalLevel() {
		return trackSignalLevel;
	}
	
	public void setCellularOnlyAgents(String[] cellularOnlyAgents) {
		this.cellularOnlyAgents = cellularOnlyAgents;
	}
	
	public void setCheckBondingAllowed(boolean checkBondingAllowed) {
		this.checkBondingAllowed = checkBondingAllowed;
	}
	
	public void setConnectionTestAddress(String connectionTestAddress) {
		this.connectionTestAddress = connectionTestAddress;
	}
	
	public void setConnectionTestPort(int connectionTestPort) {
		this.connectionTestPort = connectionTestPort;
	}
	
	public void setConnectionTestSecure(boolean connectionTestSecure) {
		this.connectionTestSecure = connectionTestSecure;
	}
	
	public void setConnectionTestTimeoutMS(int connectionTestTimeoutMS) {
		this.connectionTestTimeoutMS = connectionTestTimeoutMS;
	}
	
	public void setDTminRssi(int dTminRssi) {
		DTminRssi = dTminRssi;
	}
	
	public void setDnsHeartbeatConfig(DNSHeartbeatConfig dnsHeartbeatConfig) {
		this.dnsHeartbeatConfig = dnsHeartbeatConfig;
	}
	
	public void setDoubleTap(boolean doubleTap) {
		this.doubleTap = doubleTap;
	}
	
	public void setEnableQualityAutoswitch(boolean enableQualityAutoswitch) {
		this.enableQualityAutoswitch = enableQualityAutoswitch;
	}
	
	public void setEnabledSsids(Map<String, Boolean> enabledSsids) {
		this.enabledSsids = enabledSsids;
	}
	
	public void setFastActivityIgnoresResponsiveWifi(boolean isFastActivityIgnoresResponsiveWifi) {
		this.isFastActivityIgnoresResponsiveWifi = isFastActivityIgnoresResponsiveWifi;
	}
	
	public void setGoodWifiConnectionsThreshold(int goodWifiConnectionsThreshold) {
		this.goodWifiConnectionsThreshold = goodWifiConnectionsThreshold;
	}
	
	public void setGoodWifiDnsOverrideRssi(int goodWifiDnsOverrideRssi) {
		this.goodWifiDnsOverrideRssi = goodWifiDnsOverrideRssi;
	}
	
	public void setGoodWifiReadsThreshold(int goodWifiReadsThreshold) {
		this.goodWifiReadsThreshold = goodWifiReadsThreshold;
	}
	
	public void setInvalidDomains(String[] invalidDomains) {
		this.invalidDomains = invalidDomains;
	}
	
	public void setKeepVpnRunningOnCellular(boolean isKeepVpnRunningOnCellular) {
		this.isKeepVpnRunningOnCellular = isKeepVpnRunningOnCellular;
	}
	
	public void setLBRoaming(boolean lBRoaming) {
		LBRoaming = lBRoaming;
	}
	
	public void setLBenabled(boolean lBenabled) {
		LBenabled = lBenabled;
	}
	
	public void setLBpercent(String lBpercent) {
		LBpercent = lBpercent;
	}
	
	public void setLBwifiThreshold(int lBwifiThreshold) {
		LBwifiThreshold = lBwifiThreshold;
	}
	
	public void setLoadBalanceThrottledRequests(boolean loadBalanceThrottledRequests) {
		this.loadBalanceThrottledRequests = loadBalanceThrottledRequests;
	}
	
	public void setRequireWifiPrivacy(boolean isRequireWifiPrivacy) {
		this.isRequireWifiPrivacy = isRequireWifiPrivacy;
	}
	
	/**
	 * The patterns are recompiled at once, so a bad regex throws IllegalStateException at set time
	 * rather than later.
	 */
	public void setResetConnectionBlacklistDomainRegexs(String[] resetConnectionBlacklistDomainRegexs) {
		this.resetConnectionBlacklistDomainRegexs = resetConnectionBlacklistDomainRegexs;
		makeResetConnectionBlacklistDomainPatterns();
	}
	
	public void setResetHandlersOnSwitch(boolean resetHandlersOnSwitch) {
		this.resetHandlersOnSwitch = resetHandlersOnSwitch;
	}
	
	public void setShowBondNotifications(boolean showBondNotifications) {
		this.showBondNotifications = showBondNotifications;
	}
	
	public void setTrackDeadZones(boolean isTrackDeadZones) {
		this.isTrackDeadZones = isTrackDeadZones;
	}
	
	@Override
	public void validate() {
		try {
			if (Integer.parseInt(LBpercent) > 100)
				throw new IllegalStateException("LB percentage invalid: " + LBpercent);
		}
		catch (NumberFormatException e) {
			throw new IllegalStateException("LB percentage invalid: " + LBpercent, e);
		}
		// Domains are added to the lookup set here.
		invalidDomainsSet.addAll(Arrays.asList(invalidDomains));
		// The patterns are rebuilt here, so a regex array loaded without the setter is compiled
		// here.
		makeResetConnectionBlacklistDomainPatterns();
		final Map<String, Boolean> esMap = enabledSsids;
		// Enforces the getEnabledSsids contract: when the map is present, every entry must be
		// true.
		if (esMap != null) {
			final Collection<Boolean> values = esMap.values();
			for (boolean b : values) {
				if (!b)
					throw new IllegalStateException("enabledSsids must always be set to true");
			}
		}
	}
}

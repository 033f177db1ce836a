package com.velledex.common.config;

import com.velledex.utilities.PrefValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Container class to hold SSID Settings Data from
 * MoboConfig: UI tools configurable settings.
 */
public class SSIDSettingsConfig implements MoboConfigBase {
    private Set<String> autoSecureWhitelist = new HashSet<>();
    private Set<String> autoSecureBlacklist = new HashSet<>();
    private boolean isAutoSecureEnabled = true;

    /** Add Security. **/
    private int addSecurityInsecureNetworkProceedWithoutTimes = 3;// Times User Allowed to Decline Securing Without Adding Security
    private int addSecuritySecureNetworkProceedWithoutTimes = 3;// Times User Allowed to Decline Securing Without Adding Security

    private boolean addSecurityConsentRequired = true;
    private boolean shouldNotifyPurchaseOnConnectionChange = true;


	/**
	 * Do Not Notify These SSIDs
	 */
    private String[] doNotNotifySsids;

    /**
     * Derived from doNotNotifySsids. A null set means no SSID is suppressed.
     */
    private Set<String> doNotNotifySsidSet;
	/**
	 * Updates Lazy Loading For doNotNotifySsids
	 */
    private void updateDoNotNotifySsidsSet(String[] notifySsidsReadFromPref) {
        // Rebuilds the set from the array while the array is non-empty. A null or empty array resets the
        // set to null.
        if (notifySsidsReadFromPref != null && notifySsidsReadFromPref.length != 0) {
            doNotNotifySsidSet = new HashSet<>(Arrays.asList(notifySsidsReadFromPref));
        } else {
            this.doNotNotifySsidSet = null;
        }
    }

    public int getAddSecurityInsecureNetworkProceedWithoutTimes() {
        return addSecurityInsecureNetworkProceedWithoutTimes;
    }
    public int getAddSecuritySecureNetworkProceedWithoutTimes() {
        return addSecuritySecureNetworkProceedWithoutTimes;
    }

    public Set<String> getAutoSecureBlacklist() {
        return autoSecureBlacklist;
    }
    public Set<String> getAutoSecureWhitelist() {
        return autoSecureWhitelist;
    }

    public synchronized String[] getDoNotNotifySsids() {
        return doNotNotifySsids;
    }

    /**
     * Rebuilds from the array on every call, so the set follows the latest setDoNotNotifySsids.
     */
    public Set<String> getDoNotNotifySsidsSet() {
        updateDoNotNotifySsidsSet(doNotNotifySsids);
        return doNotNotifySsidSet;
    }

    public boolean isAddSecurityConsentRequired() {
        return addSecurityConsentRequired;
    }
    public boolean isAutoSecureEnabled() {
        return isAutoSecureEnabled;
    }
    /**
     * Checks SSID Against Current Do Not Notify SSID List
     */
    public synchronized boolean isNotifySsid(String ssid) {
        Set<String> doNotNotifySsidSet = getDoNotNotifySsidsSet();
        if (doNotNotifySsidSet != null) {
            return (!doNotNotifySsidSet.contains(ssid));
        }
        return true;
    }

    public boolean isShouldNotifyPurchaseOnConnectionChange() {
        return shouldNotifyPurchaseOnConnectionChange;
    }
    public void setAddSecurityConsentRequired(boolean addSecurityConsentRequired) {
        this.addSecurityConsentRequired = addSecurityConsentRequired;
    }
    public void setAddSecurityInsecureNetworkProceedWithoutTimes(int addSecurityInsecureNetworkProceedWithoutTimes) {
        this.addSecurityInsecureNetworkProceedWithoutTimes = addSecurityInsecureNetworkProceedWithoutTimes;
    }
    public void setAddSecuritySecureNetworkProceedWithoutTimes(int addSecuritySecureNetworkProceedWithoutTimes) {
        this.addSecuritySecureNetworkProceedWithoutTimes = addSecuritySecureNetworkProceedWithoutTimes;
    }

    public void setAutoSecureBlacklist(Set<String> autoSecureBlacklist) {
        this.autoSecureBlacklist = autoSecureBlacklist;
    }

    public void setAutoSecureEnabled(boolean autoSecureEnabled) {
        isAutoSecureEnabled = autoSecureEnabled;
    }

    public void setAutoSecureWhitelist(Set<String> autoSecureWhitelist) {
        this.autoSecureWhitelist = autoSecureWhitelist;
    }

    public synchronized void setDoNotNotifySsids(String[] doNotNotifySsids) {
        this.doNotNotifySsids = doNotNotifySsids;
        updateDoNotNotifySsidsSet(doNotNotifySsids);
    }
    public void setShouldNotifyPurchaseOnConnectionChange(boolean shouldNotifyPurchaseOnConnectionChange) {
        this.shouldNotifyPurchaseOnConnectionChange = shouldNotifyPurchaseOnConnectionChange;
    }
    /**
     * UI Tool Shared Preferences Storage To Known Shared Prefs Keys.
     * Config :: Will Use {@link PrefKey}
     */
    public boolean setToPrefs(PreferenceApi prefs) {
        boolean putBatchSuccess = false;
        validate();
        Map<PrefKey, PrefValue> prefMap = new HashMap<>();
        // Auto Secure Wifi Features
        if (getAutoSecureWhitelist() != null)
            prefMap.put(PrefKey.SSID_AUTO_SECURE_WHITELIST, new PrefValue(getAutoSecureWhitelist()));
        if (getAutoSecureBlacklist() != null)
            prefMap.put(PrefKey.SSID_AUTO_SECURE_BLACKLIST, new PrefValue(getAutoSecureBlacklist()));

        // The set is recomputed for each of these two calls.
        if (getDoNotNotifySsidsSet() != null)
            prefMap.put(PrefKey.NOTIFICATIONS_DO_NOT_NOTIFY_SSIDS, new PrefValue(getDoNotNotifySsidsSet()));
        putBatchSuccess = prefs.putBatch(prefMap);
        return putBatchSuccess;
    }

    @Override
    public String toString() {
        return "SSIDSettingsConfig{" +
                "autoSecureWhitelist=" + autoSecureWhitelist +
                ", autoSecureBlacklist=" + autoSecureBlacklist +
                '}';
    }
    /**
     * UI Tool Shared Prefs Keys To SSID Settings Beans
     */
    public void updateFromPrefs(PreferenceApi prefs) {
        // Set DoNotNotify Mapping
        setDoNotNotifySsids(prefs);
        this.setAutoSecureWhitelist(prefs.readStringSet(PrefKey.SSID_AUTO_SECURE_WHITELIST));// Get Whitelist
        this.setAutoSecureBlacklist(prefs.readStringSet(PrefKey.SSID_AUTO_SECURE_BLACKLIST));// Get Blacklist
    }
    /**
     * Sets Do Not Notify List From Prefs
     */
    public String[] setDoNotNotifySsids(PreferenceApi prefs) {
        // Do Not Notify Set
        Set<String> prefsDoNotNotifySsids = prefs.readStringSet(PrefKey.NOTIFICATIONS_DO_NOT_NOTIFY_SSIDS);
        // An empty stored set gives an empty array, which updateDoNotNotifySsidsSet treats the
        // same as null.
        String[] doNotNotifySsids = prefsDoNotNotifySsids != null ? prefsDoNotNotifySsids.toArray(new String[0]) : null;
        // Set Do Not Notify Functionality
        setDoNotNotifySsids(doNotNotifySsids);
        return getDoNotNotifySsids();
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }
}

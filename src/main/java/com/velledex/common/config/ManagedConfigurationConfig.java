/*
 * Holds the settings for reading device-management values from a ManagedConfiguration, and answers
 * whether activation through them is possible. The static helpers fetch the global instance
 * through MoboConfigInstance and check isEnabled first, so a disabled config yields null or false.
 * A lookup maps an MDM key name through DEFAULT_KEYS to a canonical name, and activationDefaults
 * then gives a fallback when the MDM value is blank. getManagedConfigValue resolves the value
 * through UiHelper and passes it to writeMdmPref, which stores only the device-name and user-id
 * values in preferences; updateMdmPrefs runs this for both keys. The key setters keep DEFAULT_KEYS
 * in step when a key is renamed.
 */
package com.velledex.common.config;

import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import setupwizard.InputField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TextUtils2;

import app.cache3.ManagedConfiguration;

public class ManagedConfigurationConfig implements MoboConfigBase {

	protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ManagedConfigurationConfig.class.getSimpleName());
	
	/**
	 * Canonical name the user toggle key maps to in DEFAULT_KEYS; setUserToggleKey reuses it, so a
	 * renamed toggle key still maps here.
	 */
	private static final String USER_TOGGLE_DEFAULT_KEY = "userToggle";
	/**
	 * Fallback value for the user toggle in activationDefaults.
	 */
	public static final String USER_TOGGLE_ENABLE = "enable";
	
	/**
	 * Starts false, so every static helper returns null or false until setEnabled(true) is called.
	 */
	private boolean enabled = false;  
	
	/**
	 * Name of the MDM entry that holds the activation input; while this is null or blank,
	 * getManagedConfigActivationInput returns null and isExpectingManagedConfigActivationInput
	 * returns false.
	 */
	private String activationKey = null;
	private String firstNameKey = "firstName";
	private String lastNameKey = "lastName";
	private String userToggleKey = "userToggle";
	private String excludedVpnAppsEnabledKey = "excludedVpnApps";
	private String deviceNameKey = "deviceName";
	private String userIdKey = "owner";
	/**
	 * Keyed by the MDM key names as they are at construction: firstName, lastName and userToggle.
	 * These fields are declared above, so they are already set when this initializer runs. Lookups
	 * reach this map with the canonical name taken from DEFAULT_KEYS.
	 */
	private Map<String,String> activationDefaults = new HashMap<String,String>() {{
		put(firstNameKey,"managedFirstName");
		put(lastNameKey,"managedLastName");
		put(userToggleKey,USER_TOGGLE_ENABLE);
	}};
	/**
	 * Names of input fields that canDoManagedConfigActivation requires to be present and
	 * non-blank.
	 */
	private Set<String> requiredActivationValues = new HashSet<String>() {{ add("activationLink"); }};
	
	/**
	 * Maps each MDM key name to a fixed canonical name, for example owner to userId; the key
	 * setters rewrite entries here and hasMdmValues scans its keys.
	 */
	private final Map<String,String> DEFAULT_KEYS = new HashMap<String,String>() {{
			put(firstNameKey,"firstName");
			put(lastNameKey,"lastName");
			put(userToggleKey,USER_TOGGLE_DEFAULT_KEY);
			put(deviceNameKey,"deviceName");
			put(userIdKey,"userId");
		}};
	
	/**
	 * Activation is possible only when enabled and every required value has an input whose value
	 * passes the StringUtils.isBlank check. A missing input fails at once.
	 */
	public static boolean canDoManagedConfigActivation(Map<String, InputField> inputs)
	{
		// Reads the global instance, not one passed in, so settings on any other instance have no
		// effect here.
		ManagedConfigurationConfig config = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
		if (!config.isEnabled()) { return false; }
		
		for(String key:config.getRequiredActivationValues()) {
    		InputField f = inputs.get(key);
    		// Returns false as soon as a required key has no input or has a blank value; with an
    		// empty required set, an enabled config always allows activation.
    		if (f==null || StringUtils.isBlank(f.getValue())) {
    			return false;
    		}
    	}
		return true;
			
	}
	
	public static String getConfigDefaultKey(ManagedConfigurationConfig config, String managedConfigKey) {
		
		if (managedConfigKey == null)
		{
			return null;
		}
		
		String key = config.DEFAULT_KEYS.get(managedConfigKey);
		if (key == null)
		{
			// An unknown name is reported through Preconditions2.check, and this method then
			// returns null, so the caller gets no default.
			Preconditions2.check(false, "Unknown managedConfigKey=" + managedConfigKey);
			return null;
		}

		return key;
	}
	
	public static String getManagedConfigActivationDefault(String configKey) {
		
		ManagedConfigurationConfig config = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
		if (!config.isEnabled() || StringUtils.isBlank(configKey)) {
			return null;
		}

		// With the defaults untouched, firstName gives managedFirstName, while userId has no entry
		// and gives null.
		return config.activationDefaults.get(configKey);
	}
	
	public static String getManagedConfigActivationInput(ManagedConfiguration mdm) {
		ManagedConfigurationConfig config = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
		if (!config.isEnabled() || StringUtils.isBlank(config.getActivationKey())) {
			return null;
		}
		return mdm.getString(config.getActivationKey(),null);
	}
	
	public static String getManagedConfigValue(
			ManagedConfiguration mdm, ManagedConfigurationConfig config, String configKey, UiHelper uiHelper, PreferenceApi preferences) {
		String mdmUiValue = null;
		// When disabled, the MDM is not read, yet the default lookup below still runs.
		if (config.isEnabled() && !StringUtils.isBlank(configKey)) {
			mdmUiValue = mdm.getString(configKey, null);
		}
		if (StringUtils.isBlank(mdmUiValue)) {
			// The key is first mapped to its canonical name, and the default then comes from the
			// global instance's activationDefaults; it is null when that instance is disabled.
			// Example: lastName with a blank MDM value gives managedLastName.
			mdmUiValue = getManagedConfigActivationDefault(getConfigDefaultKey(config, configKey));
			
		}
		// resolveValue is called even when no value was found, and the result is what gets stored
		// and returned.
		mdmUiValue = uiHelper.resolveValue(mdmUiValue);
		writeMdmPref(config, preferences, configKey, mdmUiValue);
		return mdmUiValue;
	}
	
	public static boolean hasMdmValues(ManagedConfiguration mdm) {
		ManagedConfigurationConfig config = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
		boolean hasValue = false;
		// Does not check isEnabled; returns true as soon as any mapped MDM key has a value that
		// passes TextUtils2.isNotEmpty, and false for an empty map.
		for (String mdmKey : config.DEFAULT_KEYS.keySet()) {
			String mdmValue = mdm.getString(mdmKey,null);
			if (TextUtils2.isNotEmpty(mdmValue)) {
				hasValue = true;
				break;
			}
		}
		return hasValue;
	}
	
	public static boolean isEnabledAndHasActivationValue(ManagedConfiguration mdm) {
		if (!MoboConfigInstance.get().getGlobal().getManagedConfiguration().isEnabled()) { 
			return false; 
		}
		// Non-blank only when an activation key is set and the MDM holds a non-blank value under
		// that key.
		return !StringUtils.isBlank(getManagedConfigActivationInput(mdm));
	}
	
	public static boolean isExpectingManagedConfigActivationInput() {
		ManagedConfigurationConfig config = MoboConfigInstance.get().getGlobal().getManagedConfiguration();
		if (!config.isEnabled() || StringUtils.isBlank(config.getActivationKey())) {
			return false;
		}
		return true;
	}
	
	/**
	 * No checks are made, so any combination of fields passes.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		
	}
	
	private static void writeMdmPref(ManagedConfigurationConfig config, PreferenceApi preferences, String configKey, String mdmUiValue) {
		// Nothing is written when disabled, when the key is blank or when the new value is blank,
		// so a stored value is never cleared here.
		if (config.isEnabled() && !StringUtils.isBlank(configKey) && StringUtils.isNotBlank(mdmUiValue)) {
			PrefKey mdmKey = null;
			// Compared with the current key names, so after a setter renames a key only the new
			// name maps to a preference.
			if (configKey.equals(config.deviceNameKey)) {
				mdmKey = PrefKey.MDM_DEVICE_NAME;
			} else if (configKey.equals(config.userIdKey)) {
				mdmKey = PrefKey.MDM_USER_ID;
			} else {
				return;
			}
			String oldValue = preferences.getString(mdmKey);
			// A stored value is always replaced when the old one fails the StringUtils.isBlank check. Inside
			// the packet tunnel, a value that is already stored is kept even when it differs.
			if (StringUtils.isBlank(oldValue) || 
					(!Platform.isPacketTunnel() && 
					!TextUtils2.equalsNullSafe(oldValue, mdmUiValue,false))) {
				// Both values are logged through InputFormatter.format rather than as raw text.
				LOGGER.warn("MDM pref={} changed, now={} was={}",mdmKey,InputFormatter.format(mdmUiValue),InputFormatter.format(oldValue));
				preferences.putString(mdmKey, mdmUiValue);
			}
		}
	}
	
	public void updateMdmPrefs(ManagedConfiguration mdm, UiHelper uiHelper, PreferenceApi preferences)
	{
		// A set, so if both key names are equal the value is read and written once; the order of
		// iteration is unspecified.
		Set<String> keysToUpdate = new HashSet<String>();
		keysToUpdate.add(this.getDeviceNameKey());
		keysToUpdate.add(this.getUserIdKey());
		
		for(String key:keysToUpdate) {
			// Called with this instance, but the default fallback inside it reads the global
			// instance; the returned value is only logged.
			String value = getManagedConfigValue(mdm, this, key, uiHelper, preferences);
			LOGGER.debug("MDM updateMdmPrefs key={} value={}", key, value);
		}
	}
	
	public Map<String, String> getActivationDefaults() {
		return activationDefaults;
	}
	
	public String getActivationKey() {
		return activationKey;
	}

	public String getDeviceNameKey() {
		return deviceNameKey;
	}
	
	public String getExcludedVpnAppsEnabledKey() {
		return excludedVpnAppsEnabledKey;
	}

	public String getFirstNameKey() {
		return firstNameKey;
	}
	
	public String getLastNameKey() {
		return lastNameKey;
	}
	
	public Set<String> getRequiredActivationValues() {
		return requiredActivationValues;
	}

	public String getUserIdKey() {
		return userIdKey;
	}
	
	public String getUserToggleKey() {
		return userToggleKey;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Replaces the whole map; getActivationDefaults returns this same object, so edits made
	 * through it change later lookups.
	 */
	public void setActivationDefaults(Map<String, String> activationDefaults) {
		this.activationDefaults = activationDefaults;
	}
	
	public void setActivationKey(String activationKey) {
		this.activationKey = activationKey;
	}
	
	/**
	 * Example: setDeviceNameKey with deviceLabel removes deviceName from DEFAULT_KEYS and adds
	 * deviceLabel mapped to deviceName. A new name that already exists as another key overwrites
	 * that key's mapping, and null removes the entry without adding one.
	 */
	public void setDeviceNameKey(String mdmKey) {
		if (this.deviceNameKey != null) {
			DEFAULT_KEYS.remove(this.deviceNameKey);
		}
		if (mdmKey != null) {
			DEFAULT_KEYS.put(mdmKey, "deviceName");
		}
		this.deviceNameKey = mdmKey;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setExcludedVpnAppsEnabledKey(String excludedVpnAppsEnabledKey) {
		this.excludedVpnAppsEnabledKey = excludedVpnAppsEnabledKey;
	}

	public void setFirstNameKey(String mdmKey) {
		if (this.firstNameKey != null) {
			DEFAULT_KEYS.remove(this.firstNameKey);
		}
		if (mdmKey != null) {
			DEFAULT_KEYS.put(mdmKey, "firstName");
		}
		this.firstNameKey = mdmKey;
	}

	public void setLastNameKey(String mdmKey) {
		if (this.lastNameKey != null) {
			DEFAULT_KEYS.remove(this.lastNameKey);
		}
		if (mdmKey != null) {
			DEFAULT_KEYS.put(mdmKey, "lastName");
		}
		this.lastNameKey = mdmKey;
	}

	public void setRequiredActivationValues(Set<String> requiredActivationValues) {
		this.requiredActivationValues = requiredActivationValues;
	}
	
	public void setUserIdKey(String mdmKey) {
		if (this.userIdKey != null) {
			DEFAULT_KEYS.remove(this.userIdKey);
		}
		if (mdmKey != null) {
			DEFAULT_KEYS.put(mdmKey, "userId");
		}
		this.userIdKey = mdmKey;
	}
	
	/**
	 * Like the other key setters, this one keeps DEFAULT_KEYS in step with the new name.
	 */
	public void setUserToggleKey(String mdmKey) {
		if (this.userToggleKey != null) {
			DEFAULT_KEYS.remove(this.userToggleKey);
		}
		if (mdmKey != null) {
			DEFAULT_KEYS.put(mdmKey, USER_TOGGLE_DEFAULT_KEY);
		}
		this.userToggleKey = mdmKey;
	}

}

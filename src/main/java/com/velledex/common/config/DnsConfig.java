/*
 * Holds the DNS protection settings: two insertion-ordered maps of named DnsProtocolConfig
 * entries, one per method (explicit and custom), plus the selected method, a default entry name
 * and flags. getMethod resolves the active method, inferring it from whichever map is non-empty
 * when none was set. getEnabledConfigs returns that method's map, and every lookup by name,
 * position, default or connection type goes through it. validate checks method, flags and default
 * entry against each other, then validates every entry in both maps.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import setupwizard.ConnectivityState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.Preconditions2;
import app.core.TextUtils2;

public class DnsConfig implements MoboConfigBase {
    /**
     * Master switch; isEnabled and validate require it to be false unless the config is available.
     */
    private boolean enabled = false;
    /**
     * Still read by isAvailable and validate, so clearing it makes the config unavailable even
     * when entries exist.
     */
    @Deprecated
    private boolean available = true;
    private String method = ""; ///< method should be blank or one of DnsMethods but default value is determined later if blank
    /**
     * Name of the preferred entry; when blank, getDefaultEntry falls back to the first enabled
     * entry.
     */
    private String defaultEntry = "";
    private boolean notifyProtectionChange = true;
    /**
     * Insertion order keeps the first key and each entry's position stable, which getDefaultEntry
     * and getEnabledConfigId depend on.
     */
    private Map<String, DnsProtocolConfig> explicit = new LinkedHashMap<>();
    private Map<String, DnsProtocolConfig> custom = new LinkedHashMap<>();

    public Map<String, DnsProtocolConfig> getConfigsForMethod(String method) {
        // A blank method (none set and no entries) has no configs; an unknown method throws
        // IllegalArgumentException.
        if (TextUtils2.isEmpty2(method)) {
            return Collections.emptyMap();
        }
        // Matching ignores case, so both the stored enum name, e.g. "EXPLICIT", and "explicit"
        // resolve.
        DnsConfig.DnsMethods dnsMethod = DnsConfig.DnsMethods.getMethod(method);
        if (dnsMethod == DnsConfig.DnsMethods.EXPLICIT) {
            return explicit;
        } else if (dnsMethod == DnsConfig.DnsMethods.CUSTOM) {
            return custom;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Looks only in the custom map, whatever the active method is.
     */
    public DnsProtocolConfig getCustom(String entry) throws NotFoundException {
        DnsProtocolConfig config = custom.get(entry);
        if (config != null) {
            return config;
        }
        throw new NotFoundException("No config for " + entry);
    }

    /**
     * Prefers the default entry when it allows connType; otherwise walks the enabled map in
     * insertion order and returns the first entry that allows connType and either has no on-net
     * test or ConnectivityState reports being on-net.
     */
    public DnsProtocolConfig getEnabledConfig(ConnectionType connType) throws NotFoundException {
        Map<String, DnsProtocolConfig> configs = getEnabledConfigs();
        DnsProtocolConfig dnsProtocolConfig = configs.get(getDefaultEntry());
        if (dnsProtocolConfig != null && dnsProtocolConfig.isNetworkEnabled(connType)) {
            return dnsProtocolConfig;
        }
        for (Map.Entry<String, DnsProtocolConfig> entry: configs.entrySet()) {
            if (entry.getValue().isNetworkEnabled(connType) && (!entry.getValue().isOnNetRequired() || ConnectivityState.INSTANCE.isOnNet())) {
                return entry.getValue();
            }
        }
        throw new NotFoundException("No DnsProtocolConfig for " + connType);
    }

    /**
     * Example: with no defaultEntry and enabled keys "a", "b", the result is "a"; with no enabled
     * configs it is the empty string.
     */
    public String getDefaultEntry() {
        if (!TextUtils2.isEmpty2(defaultEntry)) {
            return defaultEntry;
        }
        Map<String, DnsProtocolConfig> configs = getEnabledConfigs();
        if (configs.isEmpty()) {
            return "";
        }
        return configs.keySet().toArray(new String[0])[0];
    }

    /**
     * Throws when the entry is absent from the active method's map, even if it exists under the
     * other method.
     */
    public DnsProtocolConfig getEnabledConfig(String entry) throws NotFoundException {
        Map<String, DnsProtocolConfig> configs = getEnabledConfigs();
        DnsProtocolConfig config = configs.get(entry);
        if (config == null) {
            throw new NotFoundException("No enabled DNS configs");
        }
        return config;
    }

    public int getEnabledConfigId(String entry) throws NotFoundException {
        DnsProtocolConfig config = getEnabledConfig(entry);
        // The id is the entry's position in the enabled map. An entry that is not enabled throws
        // from getEnabledConfig.
        int id = 0;
        // Compares by identity, so the loop stops at the very object found above. Example: enabled
        // keys "a", "b", "c" and entry "b" give 1.
        for (DnsProtocolConfig value: getEnabledConfigs().values()) {
            if (config == value) {
                return id;
            }
            id++;
        }
        return id;
    }

    /**
     * Every enabled-config query goes through here, so changing the method or either map changes
     * which entries all of them see.
     */
    public Map<String, DnsProtocolConfig> getEnabledConfigs() {
        return getConfigsForMethod(getMethod());
    }

    public String[] getEnabledConfigsNames() {
        Map<String, DnsProtocolConfig> configs = getEnabledConfigs();
        return configs.keySet().toArray(new String[0]);
    }

    public DnsProtocolConfig[] getEnabledConfigsValues() {
        Map<String, DnsProtocolConfig> configs = getEnabledConfigs();
        return configs.values().toArray(new DnsProtocolConfig[0]);
    }

    public Map<String, DnsProtocolConfig> getExplicit() {
        return explicit;
    }

    public String getMethod() {
        // With no method set, infer it from whichever map holds configs
        if (method.length() == 0) {
            if (explicit.size() > 0) {
                // Both maps filled with no method set is also rejected by validate; here it is
                // checked with Preconditions2.check.
                Preconditions2.check(custom.size() == 0);
                return DnsMethods.EXPLICIT.name();
            } else if (custom.size() > 0) {
                Preconditions2.check(explicit.size() == 0);
                return DnsMethods.CUSTOM.name();
            }
        }
        // Returns "" when no method is set and both maps are empty, for which getConfigsForMethod
        // gives no configs.
        return method;
    }

    public EndpointConfig getOnNetTestConfig(ConnectionType connType) throws NotFoundException {
        // Reads the global DnsConfig from MoboConfigInstance, not this instance, and returns the
        // on-net test of the first enabled entry that requires one and allows connType; a null
        // connType accepts any entry.
        for (DnsProtocolConfig dnsProtocolConfig : MoboConfigInstance.get().getGlobal().getDns().getEnabledConfigsValues()) {
            if (dnsProtocolConfig.isOnNetRequired() && (connType == null || dnsProtocolConfig.isNetworkEnabled(connType))) {
                return dnsProtocolConfig.getOnNetTest();
            }
        }
        throw new NotFoundException("No on-net test for " + connType);
    }

    public boolean isAvailable() {
        // Needs entries under the active method as well as the deprecated available flag.
        return !getEnabledConfigs().isEmpty() && available;
    }

    public boolean isEnabled() {
        // Enforces that enabled implies available.
        Preconditions2.check(isAvailable() || !enabled);
        return enabled;
    }

    public boolean isNotifyProtectionChange() {
        return notifyProtectionChange;
    }

    public boolean isOnNetTestConfigured() {
        try {
            // Passing null lets any connection type count.
            this.getOnNetTestConfig(null);
            return true;
        } catch (NotFoundException ex) {
            return false;
        }
    }

    ///
    /// @param entry Config key/name
    /// @return whether an enabled config exists for the entry
    public boolean isValidConfig(String entry) {
        // Example: an entry present only in the custom map is reported invalid while the method is
        // explicit.
        try {
            getEnabledConfig(entry);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    public void setCustom(Map<String, DnsProtocolConfig> protocolConfigs) {
        // Refills the existing map instead of replacing it, so maps returned earlier by getCustom
        // or getConfigsForMethod show the new entries, in the argument's iteration order.
        custom.clear();
        custom.putAll(protocolConfigs);
    }

    public void setDefaultEntry(String entry) {
        defaultEntry = entry;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExplicit(Map<String, DnsProtocolConfig> protocolConfigs) {
        // Same in-place refill as setCustom.
        explicit.clear();
        explicit.putAll(protocolConfigs);
    }

    public void setMethod(String method) {
        // Unknown or null names throw before the field changes; the stored value is the enum
        // constant name, e.g. "custom" becomes "CUSTOM".
        DnsMethods dnsMethod = DnsMethods.getMethod(method);
        this.method = dnsMethod.name();
    }

    public void setNotifyProtectionChange(boolean notifyProtectionChange) {
        this.notifyProtectionChange = notifyProtectionChange;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Throws for an unknown method
        if (TextUtils2.isNotEmpty(method)) {
            DnsConfig.DnsMethods dnsMethod = DnsConfig.DnsMethods.getMethod(method);
        }
        if (enabled && !available) {
            throw new IllegalStateException("DnsConfig cannot be enabled and not available");
        }
        // With both maps filled getMethod cannot infer a method, so one must be set.
        if (!explicit.isEmpty() && !custom.isEmpty() && method.isEmpty()) {
            throw new IllegalStateException("Multiple methods configured, must specify default method");
        }
        // Only checked when a method was set; with an inferred method a default entry missing from
        // the enabled map is not rejected here.
        if (!TextUtils2.isEmpty2(defaultEntry) && TextUtils2.isNotEmpty(method) && !getEnabledConfigs().containsKey(defaultEntry)) {
            throw new IllegalArgumentException("Default entry not found in enabled configs for method=" + method);
        }
        // Entries of both maps are validated, including those of the inactive method.
        for (DnsProtocolConfig protocolConfig : explicit.values()) {
            protocolConfig.validate();
        }
        for (DnsProtocolConfig protocolConfig : custom.values()) {
            protocolConfig.validate();
        }
    }

    public Map<String, DnsProtocolConfig> getCustom() {
        return custom;
    }

    public enum DnsMethods {
        EXPLICIT("explicit"), CUSTOM("custom");

        private final String _name;

        DnsMethods(String name) {
            _name = name;
        }

        /**
         * null never matches because equalsIgnoreCase(null) is false, so it throws like any
         * unknown name.
         */
        public static DnsMethods getMethod(String method) {
            for (DnsMethods dnsMethod : DnsMethods.values()) {
                if (dnsMethod.matches(method)) {
                    return dnsMethod;
                }
            }
            throw new IllegalArgumentException("Unknown DNS method: " + method);
        }

        public boolean matches(String expected) {
            return _name.equalsIgnoreCase(expected);
        }
    }
}

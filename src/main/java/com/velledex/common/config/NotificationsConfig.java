/*
 * Keeps a master notification switch and per-category flags, mirrored to a preference store. The
 * switch is stored inverted under DISABLE_NOTIFICATIONS, and the categories are stored as the set
 * of enabled enum names. Loading from prefs rebuilds the category map for every enum value, and
 * category checks require that prefs has been attached.
 */
package com.velledex.common.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;

/**
 * Unified app notification configuration object. When loading config please call the initialize() method to set
 * shared prefs; updating shared prefs should be followed by a call to updateFromPrefs().
 */
public class NotificationsConfig implements MoboConfigBase {

    /**
     * Transient, so it is not serialized and is null again after deserialization until initialize
     * or updateFromPrefs runs; isEnabledForCategory depends on it being set.
     */
    private transient PreferenceApi prefs;

    /**
     * Boxed; it must stay non-null because isEnabledForCategory and setToPrefs unbox it.
     */
    private Boolean enabled = true;
    /** Whether or not to trigger display of given notification categories */
    private Map<NotificationCategory, Boolean> enabledCategories =
            new HashMap<NotificationCategory, Boolean>() {{
                put(NotificationCategory.BLOCK, true);
                put(NotificationCategory.WIFI_JOIN, true);
                put(NotificationCategory.OTHER, true);
    }};

    private boolean shouldPromptForNotificationPermission = true;

    public Boolean getEnabled() {
        return this.enabled;
    }

    public Map<NotificationCategory, Boolean> getEnabledCategories() {
        return this.enabledCategories;
    }

    /**
     * Returns only categories mapped to true, by enum name; for example {BLOCK=true, OTHER=false}
     * gives {"BLOCK"}. A null map value would throw on unboxing.
     */
    public Set<String> getEnabledCategoriesSet() {
        Set<String> out = new HashSet<>();
        for (Map.Entry<NotificationCategory, Boolean> next : enabledCategories.entrySet()) {
            if (next.getValue())
                out.add(next.getKey().name());
        }
        return out;
    }

    /**
     * Initialize this NotificationsConfig with the given prefs, loading values from them on first initialization
     */
    public void initialize(PreferenceApi prefs) {
        // Loads values only the first time a non-null store is attached; later calls switch the
        // store without reloading. Passing null detaches it, after which category checks fail the
        // precondition.
        if (prefs != null && this.prefs == null) {
            updateFromPrefs(prefs);
        }
        this.prefs = prefs;
    }

    public boolean isEnabledForCategory(NotificationCategory notificationCategory) {
        Preconditions2.checkState(this.prefs != null, "NotificationsConfig must be initialized with prefs before checking category enabled status.");
        Boolean enabledForCategory = this.enabledCategories.get(notificationCategory);
        // A category missing from the map counts as disabled, and the master switch overrides
        // every category.
        return this.enabled && enabledForCategory != null && enabledForCategory;
    }

    public boolean isShouldPromptForNotificationPermission(){
        return shouldPromptForNotificationPermission;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Every enum value gets an entry, true only if its name is in the stored set. For example, a
     * stored {"WIFI_JOIN"} gives BLOCK=false, WIFI_JOIN=true, DEVELOPER=false, OTHER=false, and a
     * missing set makes all four false.
     */
    public Map<NotificationCategory, Boolean> setEnabledCategories(PreferenceApi prefs) {
        Map<NotificationCategory, Boolean> enabledCategories;
        Set<String> enabledCategoryNames = prefs.getStringSet(PrefKey.NOTIFICATIONS_ENABLED_CATEGORIES);
        enabledCategories = new HashMap<>();
        for (NotificationCategory category : NotificationCategory.values()) {
            enabledCategories.put(category,
                    enabledCategoryNames != null && enabledCategoryNames.contains(category.name()));
        }
        this.enabledCategories = enabledCategories;
        return enabledCategories;
    }

    public void setShouldPromptForNotificationPermission(boolean shouldPromptForNotificationPermission){
        this.shouldPromptForNotificationPermission = shouldPromptForNotificationPermission;
    }

    public void setToPrefs(PreferenceApi prefs) {
        // The stored flag means disabled, so the in-memory value is negated when written.
        prefs.setBooleanPref(PrefKey.DISABLE_NOTIFICATIONS, !getEnabled());
        prefs.setStringSetPref(PrefKey.NOTIFICATIONS_ENABLED_CATEGORIES, getEnabledCategoriesSet());
    }

    /**
     * Also attaches the store, which is enough to satisfy isEnabledForCategory without a separate
     * initialize call.
     */
    public void updateFromPrefs(PreferenceApi prefs) {
        setEnabled(prefs);
        setEnabledCategories(prefs);
        this.prefs = prefs;
    }

    public boolean setEnabled(PreferenceApi prefs) {
        // Negated because the preference records the disabled state.
        boolean enabled = !prefs.getBooleanPref(PrefKey.DISABLE_NOTIFICATIONS);
        this.enabled = enabled;
        return enabled;
    }

    public void setEnabledCategories(Map<NotificationCategory, Boolean> enabledCategories) {
        this.enabledCategories = enabledCategories;
    }

    /**
     * No checks are made; any map or switch value is accepted.
     */
    @Override
    public void validate() throws IllegalArgumentException {

    }

    /**
     * The names are the strings written to and read from prefs, so renaming a constant makes
     * previously saved selections stop matching.
     */
    public enum NotificationCategory {
        BLOCK,
        WIFI_JOIN,
        DEVELOPER,
        OTHER
    }

}

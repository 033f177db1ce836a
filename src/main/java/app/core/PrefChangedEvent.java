package app.core;

import app.cache3.ValueObject;

import com.velledex.utilities.SettingsDefaults;

/**
 * Posted on the event bus when a preference changes: the store it changed in, its key, and the
 * defaults in force (any of store and defaults may be null).
 */
public class PrefChangedEvent implements ValueObject {
    public final PrefStore store;
    public final String key;
    public final SettingsDefaults defaults;

    public PrefChangedEvent(PrefStore store, String key, SettingsDefaults defaults) {
        this.store = store;
        this.key = key;
        this.defaults = defaults;
    }

    /** The stored name of the changed preference (see PrefKey.fromKey). */
    public String getKey() {
        return key;
    }

    public PrefStore getStore() {
        return store;
    }

    public SettingsDefaults getDefaults() {
        return defaults;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrefChangedEvent that = (PrefChangedEvent) o;
        return store == that.store && (key == null ? that.key == null : key.equals(that.key));
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return "PrefChangedEvent{key=" + key + "}";
    }
}

package app.core;

import com.velledex.utilities.PrefValue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A store of preference values by their stored name (the key string of a PrefKey), as Android's
 * SharedPreferences keeps them. Writes return whether they were stored.
 */
public interface PrefStore {

    boolean contains(String key);

    /** True when the key is stored, or (when {@code orCached}) has a cached default. */
    boolean hasPrefOrCached(String key, boolean orCached);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    String getString(String key, String defaultValue);

    Set getStringSet(String key, Set defaultValue);

    /** Every stored value by key. */
    Map getAll();

    boolean putBoolean(String key, boolean value);

    boolean putInt(String key, int value);

    /** Stores a long; with {@code commitSync} the write reaches storage before this returns. */
    boolean setLongPref(String key, long value, boolean commitSync);

    boolean putString(String key, String value);

    boolean putStringSet(String key, Set values);

    /** Writes several values at once (key string to PrefValue); all or none. */
    boolean putBatch(Map values);

    void remove(String key);

    default boolean putLong(String key, long value) {
        return setLongPref(key, value, false);
    }

    default boolean putLong(String key, long value, boolean commitSync) {
        return setLongPref(key, value, commitSync);
    }

    default boolean putFloat(String key, float value) {
        return putBatch(Collections.singletonMap(key, new PrefValue(value)));
    }
}

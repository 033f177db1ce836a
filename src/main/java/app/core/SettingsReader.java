package app.core;

import java.util.Map;
import java.util.Set;

/**
 * Typed access to the program's preferences by PrefKey (implemented by AppPreferences): every read
 * falls back to the key's default (SettingsDefaults), every write is validated first and returns
 * whether it was stored.
 *
 * The code reads and writes preferences under several names for the same operation; those names
 * are the default methods below, each one a form of one of the abstract methods.
 */
public interface SettingsReader extends PrefsStore {

    // ------------------------------------------------------------------ the operations

    /** Developer mode is unlocked. */
    boolean isReady();

    int readInt(PrefKey key);

    float readFloat(PrefKey key);

    Set<String> getStringSet2(PrefKey key);

    /** True when the key is stored, or (when {@code orCached}) has a cached default. */
    boolean hasBooleanPref(PrefKey key, boolean orCached);

    boolean setIntPref(PrefKey key, int value);

    boolean setLongPref(PrefKey key, long value);

    boolean putStringSet2(PrefKey key, Set<String> values);

    /** Removes the stored value; reads give the default again. */
    void clearPref(PrefKey key);

    /** Writes several values at once: PrefKey to PrefValue. */
    boolean putBatch(Map values);

    // ------------------------------------------------------------------ other names of the reads

    default boolean getBool(PrefKey key) { return isPrefEnabled(key); }
    default boolean getBoolPref(PrefKey key) { return isPrefEnabled(key); }
    default boolean getBooleanPref(PrefKey key) { return isPrefEnabled(key); }
    default boolean getBooleanValue(PrefKey key) { return isPrefEnabled(key); }
    default boolean isEnabledPref(PrefKey key) { return isPrefEnabled(key); }
    default boolean isEnabled(PrefKey key) { return isPrefEnabled(key); }
    default boolean isTrue(PrefKey key) { return isPrefEnabled(key); }
    default boolean isFlagSet(PrefKey key) { return isPrefEnabled(key); }

    default int getInt(PrefKey key) { return readInt(key); }
    default int getIntPref(PrefKey key) { return readInt(key); }

    default long getLongPref(PrefKey key) { return readLong(key); }

    default String getStringPref(PrefKey key) { return readString(key); }
    default String getStringValue(PrefKey key) { return readString(key); }

    /** Whether the key is stored (or, when {@code orCached}, has a cached default). */
    default boolean getStringValue(PrefKey key, boolean orCached) { return hasBooleanPref(key, orCached); }

    default Set<String> readStringSet(PrefKey key) { return getStringSet2(key); }
    default Set<String> getStringSet(PrefKey key) { return getStringSet2(key); }
    default Set<String> getSet(PrefKey key) { return getStringSet2(key); }
    default Set<String> getSetPref(PrefKey key) { return getStringSet2(key); }
    default Set<String> getSetValue(PrefKey key) { return getStringSet2(key); }

    /** Developer mode is unlocked. */
    default boolean isDebugMode() { return isReady(); }
    default boolean isVerbose() { return isReady(); }
    default boolean isLoggingEnabled() { return isReady(); }

    // ------------------------------------------------------------------ other names of the writes

    default boolean putBooleanPref(PrefKey key, boolean value) { return setBooleanPref(key, value); }
    default boolean setBoolPref(PrefKey key, boolean value) { return setBooleanPref(key, value); }
    default boolean setBoolean(PrefKey key, boolean value) { return setBooleanPref(key, value); }
    default boolean setBooleanValue(PrefKey key, boolean value) { return setBooleanPref(key, value); }
    default boolean setFlag(PrefKey key, boolean value) { return setBooleanPref(key, value); }

    default boolean putInt(PrefKey key, int value) { return setIntPref(key, value); }
    default boolean setInt(PrefKey key, int value) { return setIntPref(key, value); }

    default boolean putLong(PrefKey key, long value) { return setLongPref(key, value); }
    default boolean setLong(PrefKey key, long value) { return setLongPref(key, value); }
    default boolean setLongValue(PrefKey key, long value) { return setLongPref(key, value); }

    default boolean putStringPref(PrefKey key, String value) { return setStringPref(key, value); }
    default boolean setString(PrefKey key, String value) { return setStringPref(key, value); }
    default boolean setStringValue(PrefKey key, String value) { return setStringPref(key, value); }
    default boolean setPrefString(PrefKey key, String value) { return setStringPref(key, value); }
    default boolean setPref(PrefKey key, String value) { return setStringPref(key, value); }
    default boolean setSecretPref(PrefKey key, String value) { return setStringPref(key, value); }
    default boolean putValue(PrefKey key, String value) { return setStringPref(key, value); }

    default boolean putStringSet(PrefKey key, Set<String> values) { return putStringSet2(key, values); }
    default boolean putSet(PrefKey key, Set<String> values) { return putStringSet2(key, values); }
    default boolean setStringSet(PrefKey key, Set<String> values) { return putStringSet2(key, values); }
    default boolean setSetValue(PrefKey key, Set<String> values) { return putStringSet2(key, values); }
    default boolean setStringSetPref(PrefKey key, Set<String> values) { return putStringSet2(key, values); }

    /** Writes several values at once: PrefKey to PrefValue. */
    default boolean setValues(Map values) { return putBatch(values); }

    default void remove(PrefKey key) { clearPref(key); }
    default void resetPref(PrefKey key) { clearPref(key); }

    /** Whether the key is stored or has a cached default. */
    default boolean contains(PrefKey key) { return hasBooleanPref(key, true); }
}

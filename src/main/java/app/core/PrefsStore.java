package app.core;

/**
 * Reads and writes of single preferences by PrefKey, each read falling back to the key's default.
 * SettingsReader adds the rest of the typed access.
 */
public interface PrefsStore {

    /** The boolean value of the key (for ENABLED: enabled and not blocked by upgrade or console). */
    boolean isPrefEnabled(PrefKey key);

    long readLong(PrefKey key);

    String readString(PrefKey key);

    boolean setBooleanPref(PrefKey key, boolean value);

    boolean setStringPref(PrefKey key, String value);

    /** The value of the key as its type (Boolean, Integer, Long, Float, String, Set); null for a key without default. */
    Object readValue(PrefKey key);

    default boolean getBoolean(PrefKey key) { return isPrefEnabled(key); }

    default long getLong(PrefKey key) { return readLong(key); }

    default String getString(PrefKey key) { return readString(key); }

    /** The value of the key of any type as text (null stays null). */
    default String getValue(PrefKey key) {
        Object value = readValue(key);
        return value == null ? null : String.valueOf(value);
    }

    default boolean putBoolean(PrefKey key, boolean value) { return setBooleanPref(key, value); }

    default boolean putString(PrefKey key, String value) { return setStringPref(key, value); }

    default boolean writeString(PrefKey key, String value) { return setStringPref(key, value); }
}

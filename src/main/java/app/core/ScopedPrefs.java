package app.core;

/**
 * Marker interface indicating that a instance can store scoped preferences.
 */
public interface ScopedPrefs extends PrefStore {
}

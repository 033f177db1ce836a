package app.core;

import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SettingsDefaults;

import java.util.HashSet;
import java.util.Set;

/**
 * Base implementation of {@link PreferenceApi} handling string-set preferences.
 * 
 */
public abstract class BasePreferences implements PreferenceApi {
	public PrefsHandler validator;
	public PrefStore store;

	public SettingsDefaults defaults;

	public BasePreferences(PrefStore backend, SettingsDefaults defaults, PrefsHandler validator) {
		this.store = backend;
		this.defaults = defaults;
		this.validator = validator;
	}

	@Override
	public boolean isLoaded() {
		// True when ready and the overlay is enabled, or when BOND_TESTING is on by itself.
		return (isReady() && this.getBoolean(PrefKey.DEVOPTION_OVERLAY_ENABLED)) || this.getBoolean(PrefKey.BOND_TESTING);
	}

	/** @return true when the developer mode level is above 8 */
	@Override
	public boolean isReady() {
		// Above 8 means 9 or more.
		return this.getInt(PrefKey.DEVELOPER_MODE) > 8;
	}

	@Override
	public boolean hasStringPref(PrefKey key, String value) {
		// Locks on the key object, so calls for the same PrefKey run one at a time. The lock is
		// reentrant, so the nested get and put calls on the same key do not block.
		synchronized (key) {
			boolean didRemove = false;
			final Set<String> beforeSet = getStringSet2(key);

			if (beforeSet.contains(value)) {
				didRemove = beforeSet.remove(value);
				if (didRemove) {
					// Value was in the set and has been removed; write the set back to prefs
					putStringSet2(key, beforeSet);
				}
			}
			// True only when the value was present and has been removed.
			return didRemove;
		}
	}

	@Override
	public boolean putStringSet2(PrefKey key, Set<String> strings) {
		synchronized (key) {
			// The validator is optional; when it rejects the set, nothing is stored and false is
			// returned.
			if (validator != null && !validator.validate(key, strings)) {
				return false;
			}
			return prefsFor(key).putStringSet(key.getKey(), strings);
		}
	}

	@Override
	public Set<String> getStringSet2(PrefKey key) {
		synchronized (key) {
			// Every key read here must have a StringSet default. A missing default throws
			// IllegalStateException and any other type throws ClassCastException.
			PrefValue prefValue = defaults.getDefaultValue(key);
			if (prefValue == null) {
				throw new IllegalStateException("No default for key: " + key);
			}
			PrefType type = prefValue.getType();
			if (type != PrefType.StringSet) {
				throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + type);
			}
			return prefsFor(key).getStringSet(key.getKey(), prefValue.getStringSetValue());
		}
	}

	@Override
	public boolean setStringPref(PrefKey key, String value) {
		synchronized (key) {
			Set<String> pref = getStringSet2(key);
			final int beforeCount = pref.size();
			// Sized for the existing entries plus the one being added.
			final Set<String> newSet = new HashSet<>(beforeCount + 1);
			newSet.addAll(pref);
			newSet.add(value);

			// The result of the write is ignored; the returned value reports only whether the
			// value was new.
			putStringSet2(key, newSet);

			// Only report true when the value was not yet in the set
			return newSet.size() > beforeCount;
		}
	}

	/**
	 * @param key preference key
	 * @return the store holding the given preference
	 */
	public abstract PrefStore prefsFor(PrefKey key);
}

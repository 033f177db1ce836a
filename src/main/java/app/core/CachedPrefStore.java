/*
 * A PrefStore that forwards every read and write to a delegate and keeps, beside it, a map of the
 * persisted defaults. That map lets contains report a key as present when only its default exists,
 * and lets getAll return the defaults overlaid with stored values. initMap rebuilds the map. With
 * compute set, it first lists the keys that have no stored value and whose default changed, then
 * posts a PrefChangedEvent for each and a ConfigHolder event. The constructor builds the map
 * without posting events.
 */
package app.core;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.EventBus;
import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

public class CachedPrefStore implements PrefStore {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(CachedPrefStore.class.getName());
	public final SettingsDefaults defaults;
	/**
	 * Guarded by synchronizing on the map itself; it holds copies of the defaults, never values
	 * from the delegate.
	 */
	public final Map cache = new HashMap();
	public final EventBus eventBus;
	public final PrefStore delegate;

	public void initMap(boolean compute) {
		// Before the rebuild, a value left under the previous protected network key is moved to
		// the current key when that one is empty, and the previous key is blanked, both in one
		// batch.
		PrefKey previous = PrefKey.PROTECTED_NETWORK_ID_PREVIOUS;
		String stringValue = getString(previous.getKey(), null);
		if (TextUtils2.isNotEmpty(stringValue)) {
			PrefKey current = PrefKey.PROTECTED_NETWORK_ID;
			if (TextUtils2.isEmpty2(getString(current.getKey(), null))) {
				Map batch = new HashMap();
				batch.put(current.getKey(), new PrefValue(stringValue));
				batch.put(previous.getKey(), new PrefValue(""));
				boolean res = putBatch(batch);
				log.warn("initMap - previousProtectedNetworkId={}, batchRes={}", stringValue, Boolean.valueOf(res));
				if (!res) {
					Preconditions2.check(false, "Error updating previousProtectedNetworkId");
					putStringSet(current.getKey(), null);
					putStringSet(previous.getKey(), null);
				}
			}
		}


		Map valuesMap = new HashMap();
		for (PrefKey key : PrefKey.values()) {
			PrefValue defaultValue = defaults.getDefaultValue(key);
			// Only defaults marked as persisted enter the map, and each goes in as a copy.
			if (defaultValue != null && defaultValue.isPersisted()) {
				valuesMap.put(key.getKey(), defaultValue.copy());
			}
		}

		List list = null;
		MoboConfig config = MoboConfigInstance.get();
		GlobalConfig global = config.getGlobal();
		// Changed keys are computed under the lock and against the old cache, before the cache is
		// cleared and refilled, so each comparison sees the previous default.
		synchronized (cache) {
			if (compute) {
				list = computeChangedKeys(valuesMap, global);
			}
			cache.clear();
			cache.putAll(valuesMap);
		}

		// Events are posted after the lock is released, so listeners that read this store are not
		// run while the cache is held.
		if (list != null) {
			Iterator it = list.iterator();
			while (it.hasNext()) {
				eventBus.post(new PrefChangedEvent(delegate, (String) it.next(), defaults));
			}
		}

		if (compute) {
			eventBus.post(new ConfigHolder(config));
		}
	}

	/**
	 * A key is listed when the delegate stores nothing for it and its current default from
	 * SettingsDefaults differs from the old cache entry. For example, an Int key with an old
	 * default of 5, a new default of 7 and nothing stored is listed; with a stored value it is
	 * not, because the stored value still wins.
	 */
	public final List computeChangedKeys(Map prefs, GlobalConfig cfg) {
		List res = new LinkedList();
		PrefKey[] values = PrefKey.values();
		int keyCount = values.length;

		for (int i = 0; i < keyCount; ++i) {
			PrefKey key = values[i];
			PrefValue defVal = defaults.getDefaultValue(key);
			if (defVal != null && defVal.isPersisted()) {
				switch (defVal.getType()) {
					case Boolean:
						res = collectChangedBoolean(key.getKey(), defVal
								.getDefaultBoolean(), res);
						break;
					case Int:
						res = collectChangedInt(key.getKey(), defVal.getDefaultInt(), res);
						break;
					case Long:
						res = collectChangedLong(key.getKey(), defVal
								.getDefaultLong(), res);
						break;
					case Float:
						res = collectChangedFloat(key.getKey(), defVal
								.getDefaultFloat(), res);
						break;
					case String:
						res = collectChangedString(key.getKey(), defVal
								.getDefaultString(), res);
						break;
					case StringSet:
						res = collectChangedStringSet(key.getKey(), defVal
								.getDefaultStringSet(), res);
				}
			}
		}

		return res;
	}

	public final List collectChangedStringSet(String key, Set newDefault, List res) {
		// Objects.equals treats two null sets as equal and otherwise compares the sets by content.
		if (!delegate.contains(key) && !Objects.equals(newDefault, cache.get(key))) {
			res.add(key);
		}

		return res;
	}

	public final List collectChangedString(String key, String newDefault, List res) {
		// Null and empty strings count as equal here, so a default that moves from null to ""
		// produces no event.
		if (!delegate.contains(key) && !TextUtils2.nullToEmpty(newDefault)
				.equals(TextUtils2.nullToEmpty((String) cache.get(key)))) {
			res.add(key);
		}

		return res;
	}

	public final List collectChangedLong(String key, long newDefault, List res) {
		// The cast and unboxing expect the old cache to hold a boxed Long for this key, as initMap
		// fills it from the same defaults.
		if (!delegate.contains(key) && newDefault != ((Long) cache.get(key)).longValue()) {
			res.add(key);
		}

		return res;
	}

	public final List collectChangedInt(String key, int newDefault, List res) {

		if (!delegate.contains(key) && newDefault != ((Integer) cache.get(key)).intValue()) {
			res.add(key);
		}

		return res;
	}

	public final List collectChangedFloat(String key, float newDefault, List res) {
		if (!delegate.contains(key) && newDefault != ((Float) cache.get(key)).floatValue()) {
			res.add(key);
		}

		return res;
	}

	public final List collectChangedBoolean(String key, boolean newDefault, List res) {
		if (!delegate.contains(key) && (boolean) cache.get(key) != newDefault) {
			res.add(key);
		}

		return res;
	}

	@Override
	public boolean hasPrefOrCached(String key, boolean value) {
		synchronized (cache) {
			// With value false, only keys stored in the delegate count; with true, a cached
			// default also counts, which is the mode contains uses.
			if (delegate.contains(key) || (value && cache.containsKey(key))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean putBoolean(String key, boolean defaultValue) {
		return delegate.putBoolean(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return delegate.getBoolean(key, defaultValue);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return delegate.getFloat(key, defaultValue);
	}

	@Override
	public boolean putInt(String key, int defaultValue) {
		return delegate.putInt(key, defaultValue);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		return delegate.getInt(key, defaultValue);
	}

	@Override
	public boolean setLongPref(String key, long defaultValue, boolean commitSync) {
		return delegate.setLongPref(key, defaultValue, commitSync);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		return delegate.getLong(key, defaultValue);
	}

	@Override
	public boolean putString(String key, String value) {
		return delegate.putString(key, value);
	}

	@Override
	public String getString(String key, String defaultValue) {
		return delegate.getString(key, defaultValue);
	}

	@Override
	public boolean putStringSet(String key, Set values) {
		return delegate.putStringSet(key, values);
	}

	@Override
	public Set getStringSet(String key, Set defaultValue) {
		return delegate.getStringSet(key, defaultValue);
	}

	@Override
	public void remove(String key) {
		delegate.remove(key);
	}

	@Override
	public boolean putBatch(Map values) {
		return delegate.putBatch(values);
	}

	@Override
	public boolean contains(String key) {
		// So a key that has only a persisted default reports as present; to learn whether it is
		// actually stored, call hasPrefOrCached with false.
		return hasPrefOrCached(key, true);
	}

	@Override
	public Map getAll() {
		Map result;
		// The defaults are copied under the lock and then overlaid with every stored entry, so
		// stored values win over defaults.
		synchronized (cache) {
			result = new HashMap(cache);
		}

		Iterator it = delegate.getAll().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put((String) entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Fields are assigned before initMap(false) because it reads the delegate and the defaults;
	 * that first build posts no events.
	 */
	public CachedPrefStore(PrefStore prefStore, SettingsDefaults prefDefaults, EventBus bus) {
		if (prefStore == null) {
			throw new NullPointerException("SharedPreferences cannot be null.");
		} else if (prefDefaults == null) {
			throw new NullPointerException("PreferenceDefaults cannot be null.");
		} else if (bus == null) {
			throw new NullPointerException("EventBus cannot be null.");
		} else {
			delegate = prefStore;
			defaults = prefDefaults;
			eventBus = bus;
			initMap(false);
		}
	}

	public PrefStore getDelegate() {
		return delegate;
	}
}

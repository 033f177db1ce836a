/*
 * Typed preference reads and writes spread over a plain store inherited from BasePreferences, a
 * secure store for keys marked secure, and a shared global store that holds global keys in
 * multi-user mode. Each access picks its store through prefsFor. Each typed read takes its
 * fallback and expected type from the key's registered default. Two virtual keys are answered by
 * getters and cannot be written. Successful writes pass through afterWrite, which may post a
 * restart check. The constructor moves secure keys left in the plain store into the secure store.
 */
package app.core;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SettingsDefaults;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.slf4j.Logger;

public class AppPreferences extends BasePreferences implements PreferenceApi {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(AppPreferences.class.getName());

	/**
	 * Read once from the global configuration during construction; when true, prefsFor sends keys
	 * marked global to globalPrefs.
	 */
	public final boolean multiUser;
	public final ScopedPrefs securePrefs;
	public final GlobalPrefs globalPrefs;
	/**
	 * Keys in this map are virtual: reads call the mapped getter instead of a store, the boolean
	 * and string setters throw, and hasBooleanPref reports them as present. Both values stay null
	 * until setVirtualGetters runs, so a read before then throws IllegalStateException.
	 */
	public final Map virtualPrefs = new HashMap() {
		{
			put(PrefKey.NETWORK_TRAFFIC_REDIRECTING_STATE, null);
			put(PrefKey.IS_WIFI_PRIVACY_ON, null);
		}
	};


	/** Set by watchRestart: asked after each write whether the VPN must restart. */
	private volatile android.os.Handler restartHandler;
	private volatile ValueGetter restartGetter;
	/**
	 * Read inside the posted check when it runs, not when the write happens, so a listener set
	 * between a write and its check still takes part in that check.
	 */
	private volatile Runnable restartListener;

	@Override
	public void watchRestart(android.os.Handler handler, ValueGetter needsRestart) {
		restartHandler = handler;
		restartGetter = needsRestart;
	}

	@Override
	public void setRestartListener(Runnable restart) {
		restartListener = restart;
	}

	/** After a write: asks the getter on the handler's thread and restarts when it answers TRUE. */
	private boolean afterWrite(boolean written) {
		// Each volatile field is read into a local once, so the check posted for this write uses
		// the handler and getter seen at the moment of the write.
		final android.os.Handler handler = restartHandler;
		final ValueGetter getter = restartGetter;
		// Nothing is posted for a rejected or failed write, or before watchRestart has supplied
		// both a handler and a getter.
		if (written && handler != null && getter != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Runnable restart = restartListener;
					// A null answer from the getter counts as no restart, as does a missing
					// listener.
					if (Boolean.TRUE.equals(getter.func(null)) && restart != null) {
						log.info("Preference change needs a VPN restart");
						restart.run();
					}
				}
			});
		}
		// The write result is passed through unchanged, so each setter can wrap its return value
		// in this call.
		return written;
	}

	/**
	 * multiUser and both store fields are set before migrateSecurePrefs runs, because the
	 * migration reads from the plain store and writes to securePrefs.
	 */
	public AppPreferences(PrefStore prefStore, ScopedPrefs securePrefs, SettingsDefaults settingsDefaults, GlobalPrefs globalPrefs, PrefsHandler prefsHandler) {
		super(prefStore, settingsDefaults, prefsHandler);
		this.securePrefs = securePrefs;
		this.globalPrefs = globalPrefs;
		this.multiUser = MoboConfigInstance.get().getGlobal().isMultiUser();
		migrateSecurePrefs();
	}

	@Override
	public boolean setIntPref(PrefKey key, int val) {
		boolean result = false;
		// A value that the validator rejects is not written, the call returns false, and
		// afterWrite posts nothing.
		if (PrefValidators.validateInt(key, val)) {
			result = prefsFor(key).putInt(key.getKey(), val);
		}
		return afterWrite(result);
	}

	@Override
	public boolean setBooleanPref(PrefKey key, boolean val) {
		// The check comes before validation, so writing a virtual key throws even when the value
		// would pass.
		if (virtualPrefs.containsKey(key)) {
			throw new IllegalArgumentException("Not allowed to set " + key + ". It is a virtual pref available through the MelvinorController");
		}

		boolean result = false;
		if (PrefValidators.validateBoolean(key, val)) {
			result = prefsFor(key).putBoolean(key.getKey(), val);
		}
		return afterWrite(result);
	}

	@Override
	public boolean setLongPref(PrefKey key, long val) {
		return putLongPref(key, val, false);
	}

	/**
	 * commitSync is handed to the store's setLongPref; setLongPref on this class always passes
	 * false.
	 */
	public boolean putLongPref(PrefKey key, long val, boolean commitSync) {
		boolean result = false;
		if (PrefValidators.validateLong(key, val)) {
			result = prefsFor(key).setLongPref(key.getKey(), val, commitSync);
		}
		return afterWrite(result);
	}

	@Override
	public boolean setStringPref(PrefKey key, String val) {
		if (virtualPrefs.containsKey(key)) {
			throw new IllegalArgumentException("Not allowed to set " + key + ". It is a virtual pref available through the MelvinorController");
		}
		// For a string-set key the value is added to the set (BasePreferences.setStringPref).
		if (getDefaults(key).getType() == PrefType.StringSet) {
			// This branch returns the superclass result directly without going through afterWrite.
			// getDefaults throws for a key that has no default.
			return super.setStringPref(key, val);
		}

		boolean result = false;
		if (PrefValidators.validateString(key, val)) {
			result = prefsFor(key).putString(key.getKey(), val);
		}
		return afterWrite(result);
	}

	/** The same write as setStringPref (a string-set key gets the value added). */
	@Override
	public boolean setStringPref2(PrefKey key, String val) {
		return setStringPref(key, val);
	}

	/**
	 * The same as hasBooleanPref(key, true); the true flag lets the store count a cached entry as
	 * present, as CachedPrefStore.hasPrefOrCached does.
	 */
	@Override
	public boolean hasPref(PrefKey key) {
		return hasBooleanPref(key, true);
	}

	/**
	 * Virtual keys always count as present; for other keys, v is passed to the store as the flag
	 * that decides whether cached entries count.
	 */
	@Override
	public boolean hasBooleanPref(PrefKey key, boolean v) {
		if (virtualPrefs.containsKey(key)) {
			return true;
		}

		return prefsFor(key).hasPrefOrCached(key.getKey(), v);
	}

	@Override
	public boolean wasLastSeenEnabled() {
		PrefKey lastSeenKey = PrefKey.LAST_SEEN_ENABLED_STATE;
		// When the last-seen key was never written, the fallback is the current effective ENABLED
		// state, so the first call reports the present state.
		return prefsFor(lastSeenKey).getBoolean(lastSeenKey.getKey(), isPrefEnabled(PrefKey.ENABLED));
	}

	/**
	 * values must map PrefKey to PrefValue, or the casts below throw ClassCastException. For
	 * example, a plain key A, a secure key B and a global key C give the batches {A}, {B} and {C}.
	 */
	@Override
	public boolean putBatch(Map values) {
		Map passwordPrefs = new HashMap();
		Map allOtherPrefs = new HashMap();
		Map globalBatch = new HashMap();
		PrefStore globalStore = null;
		Iterator iterator = values.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry currentEntry = (Map.Entry) iterator.next();
			PrefKey key = (PrefKey) currentEntry.getKey();
			PrefValue val = (PrefValue) currentEntry.getValue();
			PrefStore target = prefsFor(key);
			// Any key that routes to neither the plain store nor the secure store goes into the
			// global batch; all other keys are split by isSecure.
			if (target != store && target != securePrefs) {
				// Only the last such target is kept, and the whole global batch is written to it.
				globalStore = target;
				globalBatch.put(key.getKey(), val);
			} else if (key.isSecure()) {
				passwordPrefs.put(key.getKey(), val);
			} else {
				allOtherPrefs.put(key.getKey(), val);
			}
		}
		// The plain batch is written first, and the secure batch is skipped if it fails because of
		// the short-circuit &&, so a false result can mean the plain half was written anyway. The
		// global batch, if any, is written last in the same way.
		return store.putBatch(allOtherPrefs) && securePrefs.putBatch(passwordPrefs)
				&& (globalStore == null || globalStore.putBatch(globalBatch));
	}

	/**
	 * Removes the key whether or not it is present and reports nothing; removePref checks contains
	 * first and tells the caller whether there was anything to remove.
	 */
	@Override
	public void clearPref(PrefKey key) {
		prefsFor(key).remove(key.getKey());
	}

	@Override
	public boolean removePref(PrefKey key) {
		PrefStore prefs = prefsFor(key);
		if (prefs.contains(key.getKey())) {
			prefs.remove(key.getKey());
			return true;
		}
		return false;
	}

	/**
	 * The registered default decides which reader runs. A key with no default returns null here,
	 * while the typed readers throw for such a key.
	 */
	@Override
	public Object readValue(PrefKey key) {
		Object result = null;
		PrefValue defaultValue = defaults.getDefaultValue(key);
		if (defaultValue != null) {
			switch (defaultValue.getType()) {
				case Boolean:
					// Boolean keys go through isPrefEnabled, so ENABLED comes back already
					// combined with the upgrade and client-disabled flags.
					result = isPrefEnabled(key);
					break;
				case Int:
					result = readInt(key);
					break;
				case Long:
					result = readLong(key);
					break;
				case Float:
					result = readFloat(key);
					break;
				case String:
					result = readString(key);
					break;
				case StringSet:
					result = readStringSet(key);
					break;
				default:
					throw new IllegalStateException("Unsupported pref type: " + key + " type=" + defaultValue.getType());
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Includes the plain and secure stores only; the global store is not shown.
		return store.getAll().toString() + ", " + securePrefs.getAll().toString();
	}

	@Override
	public boolean isPrefEnabled(PrefKey key) {
		boolean isEnabled;
		if (PrefKey.ENABLED.equals(key)) {
			// For example, ENABLED stored true with UPGRADE_REQUIRED true reads as false; ENABLED
			// is true only when the other two flags are both false.
			isEnabled = readBoolean(key) && !readBoolean(PrefKey.UPGRADE_REQUIRED) && !readBoolean(PrefKey.MMC_CLIENT_DISABLED);
		} else {
			isEnabled = readBoolean(key);
		}
		return isEnabled;
	}

	/**
	 * Replaces the null placeholders that the field initializer put in; until this runs, reading
	 * either virtual key throws.
	 */
	@Override
	public void setVirtualGetters(ValueGetter networkRedirectingGetter, ValueGetter wifiPrivacyGetter) {
		virtualPrefs.put(PrefKey.NETWORK_TRAFFIC_REDIRECTING_STATE, networkRedirectingGetter);
		virtualPrefs.put(PrefKey.IS_WIFI_PRIVACY_ON, wifiPrivacyGetter);
	}


	@Override
	public void refreshThrottling() {
		// readString goes through getDefaults, so the override key needs a String default or the
		// read throws.
		String maxKpbsOverride = readString(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
		applyThrottlingOverride(maxKpbsOverride);
	}

	/**
	 * Clears the override unless it parses as a nonzero int. For example, "0", "abc" and a number
	 * past int range all remove the pref, while "512" and "-5" are kept, because Integer.valueOf
	 * accepts a sign.
	 */
	public final void applyThrottlingOverride(String maxKbpsOverride) {
		boolean notInteger = true;
		try {
			// Parsed only to test the format; the parsed value is discarded.
			Integer.valueOf(maxKbpsOverride);
			notInteger = false;
		} catch (NumberFormatException e) {
		}
		if (maxKbpsOverride.equalsIgnoreCase("0") || notInteger) {
			clearPref(PrefKey.THROTTLING_MAX_KBPS_OVERRIDE);
		}
	}

	/**
	 * For each secure key still present in the plain store, the value is copied to securePrefs
	 * according to its storage type and then removed from the plain store, so a later run finds
	 * nothing to move. A secure key with no default throws, and keys moved earlier in the loop
	 * stay moved.
	 */
	public void migrateSecurePrefs() {
		for (PrefKey prefKey : PrefKey.values()) {
			if (prefKey.isSecure() && store.contains(prefKey.getKey())) {
				log.warn("Moving pref {} to secure storage", prefKey);
				PrefValue defaults = this.defaults.getDefaultValue(prefKey);
				if (defaults == null) {
					throw new IllegalStateException("No default for key: " + prefKey);
				}
				String key = prefKey.getKey();
				switch (prefKey.getStorageType()) {
					case STRING:
						// The default is only a formal fallback here, because contains has already
						// found the key.
						securePrefs.putString(key, store.getString(key, defaults.getDefaultString()));
						break;
					case INT:
						securePrefs.putInt(key, store.getInt(key, defaults.getDefaultInt()));
						break;
					case LONG:
						securePrefs.putLong(key, store.getLong(key, defaults.getDefaultLong()));
						break;
					case FLOAT:
						securePrefs.putFloat(key, store.getFloat(key, defaults.getDefaultFloat()));
						break;
					case BOOLEAN:
						securePrefs.putBoolean(key, store.getBoolean(key, defaults.getDefaultBoolean()));
						break;
					case STRINGSET:
						securePrefs.putStringSet(key, store.getStringSet(key, defaults.getDefaultStringSet()));
						break;
					default:
						throw new IllegalArgumentException("Unsupported type " + prefKey.getStorageType());
				}

				store.remove(key);
			}
		}
	}

	/**
	 * The four DNS server keys have no fixed default: theirs is derived from the current DNS
	 * method and safe-DNS level, with the flag choosing IPv6 and the index choosing 0 for primary
	 * or 1 for secondary. Any other key without a registered default throws.
	 */
	public final PrefValue getDefaults(PrefKey k) {
		PrefValue result;
		if (PrefKey.DNS_PRIMARY_DNS_IP.equals(k)) {
			result = dnsDefaults(false, 0);
		} else if (PrefKey.DNS_SECONDARY_DNS_IP.equals(k)) {
			result = dnsDefaults(false, 1);
		} else if (PrefKey.DNS_PRIMARY_DNS_IP6.equals(k)) {
			result = dnsDefaults(true, 0);
		} else if (PrefKey.DNS_SECONDARY_DNS_IP6.equals(k)) {
			result = dnsDefaults(true, 1);
		} else {
			result = defaults.getDefaultValue(k);
			if (result == null) {
				throw new IllegalStateException("No default for key: " + k);
			}
		}
		return result;
	}

	@Override
	public void setMmcApprovedDetailedStats(Boolean value) {
		// Writes the plain store directly under a literal key, bypassing prefsFor, validation and
		// afterWrite; null removes the entry so that reads fall back to the configured default.
		if (value == null) {
			log.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to NULL");
			store.remove("mmc_approved_detailed_stats");
		} else {
			log.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " + value);
			store.putBoolean("mmc_approved_detailed_stats", value.booleanValue());
		}
	}

	@Override
	public Boolean isMmcApprovedDetailedStats() {
		Boolean value = null;
		// Returns null only when the configuration gives no default and nothing is stored.
		// Otherwise the stored value wins, with fallback to the configured default, or to TRUE
		// when there is none. For example, no configured default with false stored gives false; a
		// configured FALSE with nothing stored gives false.
		Boolean flavorDefaultValue = MoboConfigInstance.get().getGlobal().getMmcApprovePostDetailedStatsDefault();
		if (flavorDefaultValue != null || store.contains("mmc_approved_detailed_stats")) {
			if (flavorDefaultValue == null) {
				flavorDefaultValue = Boolean.TRUE;
			}
			log.info("isMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " + flavorDefaultValue);
			value = store.getBoolean("mmc_approved_detailed_stats", flavorDefaultValue.booleanValue());
		}
		return value;
	}

	@Override
	public String getLastUnexpectedInitTime() {
		// Orders the times as numbers, so "100" ranks above "99"; a pair where either side fails
		// to parse falls back to string order. Entries that are equal as numbers, such as "07" and
		// "7", collapse into one.
		TreeSet<String> sortedValues = new TreeSet<String>(new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				try {
					return Long.valueOf(lhs).compareTo(Long.valueOf(rhs));
				} catch (NumberFormatException e) {
					return lhs.compareTo(rhs);
				}
			}
		});
		sortedValues.addAll(readStringSet(PrefKey.UNEXPECTED_INITIALIZATION_TIMES));
		String value = null;
		try {
			// last() throws on an empty set; the catch turns that into a null result.
			value = (String) sortedValues.last();
		} catch (NoSuchElementException e) {
		}
		return value;
	}

	public final PrefValue dnsDefaults(boolean useIpv6, int index) {
		// Neither DNS_METHOD nor DNS_SAFE_DNS_LEVEL is one of the four server keys, so these reads
		// through getDefaults do not recurse back into this method.
		return SettingsDefaults.resolveDnsServer(readString(PrefKey.DNS_METHOD), readString(PrefKey.DNS_SAFE_DNS_LEVEL), useIpv6, index);
	}

	/**
	 * Each numeric reader takes its fallback from the registered default and throws
	 * ClassCastException when that default has another type, so a key read with the wrong reader
	 * fails instead of converting.
	 */
	@Override
	public long readLong(PrefKey key) {
		PrefValue defaultValue = defaults.getDefaultValue(key);
		if (defaultValue == null) {
			throw new IllegalStateException("No default for key: " + key);
		}
		PrefType type = defaultValue.getType();
		if (type == PrefType.Long) {
			return prefsFor(key).getLong(key.getKey(), defaultValue.getDefaultLong());
		} else {
			throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + type);
		}
	}

	public float readFloat(PrefKey key) {
		PrefValue defaultValue = defaults.getDefaultValue(key);
		if (defaultValue == null) {
			throw new IllegalStateException("No default for key: " + key);
		}
		PrefType type = defaultValue.getType();
		if (type == PrefType.Float) {
			return prefsFor(key).getFloat(key.getKey(), defaultValue.getDefaultFloat());
		} else {
			throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + type);
		}
	}

	@Override
	public int readInt(PrefKey key) {
		PrefValue defaultValue = defaults.getDefaultValue(key);
		if (defaultValue == null) {
			throw new IllegalStateException("No default for key: " + key);
		}
		PrefType type = defaultValue.getType();
		if (type == PrefType.Int) {
			return prefsFor(key).getInt(key.getKey(), defaultValue.getDefaultInt());
		} else {
			throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + type);
		}
	}

	@Override
	public String readString(PrefKey key) {
		// Unlike the numeric readers, this one checks virtual keys first and uses getDefaults, so
		// the DNS server keys get their derived defaults here. A getter that returns a non-String
		// throws ClassCastException on the cast.
		if (virtualPrefs.containsKey(key)) {
			ValueGetter valueGetter = (ValueGetter) virtualPrefs.get(key);
			if (valueGetter == null) {
				throw new IllegalStateException("No getter for virtual pref: " + key);
			} else {
				return (String) valueGetter.func(null);
			}
		} else {
			PrefValue defaultValue = getDefaults(key);
			PrefType type = defaultValue.getType();
			if (type == PrefType.String) {
				return prefsFor(key).getString(key.getKey(), defaultValue.getDefaultString());
			} else {
				throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + type);
			}
		}
	}

	public final boolean readBoolean(PrefKey key) {
		// The default lookup comes before the virtual check, so a virtual boolean key must also
		// have a registered default or the read throws.
		PrefValue defaultValue = defaults.getDefaultValue(key);
		if (defaultValue == null) {
			throw new IllegalStateException("No default for key: " + key);
		}
		if (virtualPrefs.containsKey(key)) {
			ValueGetter getter = (ValueGetter) virtualPrefs.get(key);
			if (getter == null) {
				throw new IllegalStateException("No getter for virtual pref: " + key);
			} else {
				return ((Boolean) getter.func(null)).booleanValue();
			}
		} else {
			PrefType type = defaultValue.getType();
			if (type == PrefType.Boolean) {
				return prefsFor(key).getBoolean(key.getKey(), defaultValue.getDefaultBoolean());
			} else {
				throw new ClassCastException("Preference default is unexpected type: key=" + key + ", type=" + type);
			}
		}
	}

	@Override
	public PrefStore prefsFor(PrefKey prefKey) {
		try {
			if (multiUser && prefKey.isGlobal()) {
				return globalPrefs.requirePrefs();
			}
		} catch (NotFoundException e) {
			Preconditions2.warn("Multi-user configured but global prefs not initialized");
		}

		return prefKey.isSecure() ? securePrefs : store;
	}
}

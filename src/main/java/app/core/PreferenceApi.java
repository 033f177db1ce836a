package app.core;

import java.util.Map;

/**
 * Setters such as setBooleanPref are not declared here but are marked as overrides in
 * AppPreferences.
 */
public interface PreferenceApi extends SettingsReader {

	boolean hasPref(PrefKey key);

	boolean hasStringPref(PrefKey key, String value);

	boolean wasLastSeenEnabled();

	boolean putBatch(Map values);

	void clearPref(PrefKey key);

	boolean removePref(PrefKey key);

	Object readValue(PrefKey key);

	@Override
	boolean isReady();

	boolean isLoaded();

	boolean setStringPref2(PrefKey key, String value);

	/**
	 * Both getters must be set before virtual prefs are read, or the read throws.
	 */
	void setVirtualGetters(ValueGetter networkRedirectingGetter, ValueGetter wifiPrivacyGetter);

	void refreshThrottling();

	void setMmcApprovedDetailedStats(Boolean value);

	Boolean isMmcApprovedDetailedStats();

	String getLastUnexpectedInitTime();

	/**
	 * Watches preference writes for changes that need the VPN restarted: after each write the
	 * getter is asked on the handler's thread and, when it answers TRUE, the restart listener runs.
	 * Stores without a watcher ignore it.
	 */
	default void watchRestart(android.os.Handler handler, ValueGetter needsRestart) {
	}

	/** What a watched write runs when the VPN must restart (the service's restart). */
	default void setRestartListener(Runnable restart) {
	}

}

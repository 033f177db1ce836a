package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.manager.EventBus;
import com.velledex.utilities.SettingsDefaults;

import app.core.PrefChangedEvent;
import app.core.PrefStore;

/**
 * Multi-user builds: passes changes of the device-wide preferences file (GlobalPrefs) to the
 * event bus of this user as PrefChangedEvents of the global store.
 */
public class GlobalPrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final PrefStore store;
    public final SettingsDefaults defaults;
    public final EventBus eventBus;

    public GlobalPrefsChangeListener(PrefStore store, SettingsDefaults defaults, EventBus eventBus) {
        this.store = store;
        this.defaults = defaults;
        this.eventBus = eventBus;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // a null key is a clear() of the whole file (API 30+)
        if (key != null) {
            eventBus.post(new PrefChangedEvent(store, key, defaults));
        }
    }
}

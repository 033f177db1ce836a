package controller;

import com.google.common.eventbus.Subscribe;

import app.cache3.CacheSettings;
import app.core.PrefChangedEvent;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Keeps the per-network settings on the network the preferences name: a change of the current
 * SSID switches the settings to that network, a change of the multi-user preferences makes them
 * reload.
 */
public class CacheSettingsObserver {
    private final PreferenceApi prefs;
    private final CacheSettings cacheSettings;

    public CacheSettingsObserver(PreferenceApi prefs, CacheSettings cacheSettings) {
        this.prefs = prefs;
        this.cacheSettings = cacheSettings;
    }

    @Subscribe
    public void onPrefChanged(PrefChangedEvent event) {
        String key = event.getKey();
        if (PrefKey.SSID.getKey().equals(key)) {
            String ssid = prefs.getString(PrefKey.SSID);
            if (ssid != null && !ssid.equals(cacheSettings.getName())) {
                cacheSettings.setName(ssid);
            }
        } else if (PrefKey.SSID_IGNORE_SET.getKey().equals(key)) {
            cacheSettings.onMultiUserChange();
        }
    }
}

package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PrefChangedEvent;
import app.events.EventSubscriber;

/**
 * Hands the preference changes posted on the app's event bus (PrefChangedEvent: the app's own
 * preference store and FeatureManager's feature switches) to a screen or service that listens
 * for preference changes (CacheFrontPresenter, app.settings2.SettingsFragment, CacheService),
 * as if they had come from the app's SharedPreferences. The host registers and unregisters this
 * listener on the EventBus.
 */
public class EventListener {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(EventListener.class.getSimpleName());

    private final SharedPreferences.OnSharedPreferenceChangeListener host;

    public EventListener(SharedPreferences.OnSharedPreferenceChangeListener host) {
        this.host = host;
    }

    @EventSubscriber
    public void onEvent(PrefChangedEvent event) {
        LOG.debug("pref changed: {}", event.getKey());
        host.onSharedPreferenceChanged(CacheInitializer.sharedPreferences, event.getKey());
    }
}

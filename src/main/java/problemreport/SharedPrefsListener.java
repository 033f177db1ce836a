package problemreport;

import app.core.PrefChangedEvent;

/**
 * Listens to the preference store's changes on the engine's event bus (registered by
 * CacheEngineModule.provideSharedPreferencesStoreListener).
 */
public interface SharedPrefsListener {

    void onPrefChanged(PrefChangedEvent event);
}

package app.cache;

import app.model.Preferences;
import managers.PreferencesManager;

/**
 * Keeps the last reloaded Preferences; before the first reload every get goes straight to the
 * store.
 */
public class CacheHolder implements CacheHandle {
    public final PreferencesManager store;
    public Preferences loaded = null;

    public CacheHolder(PreferencesManager store) {
        this.store = store;
    }

    @Override
    public synchronized void reload() {
        this.loaded = store.get();
    }

    @Override
    public synchronized Preferences get() {
        // Falls back to the store while nothing is loaded, or after a reload that returned null.
        return this.loaded != null ? this.loaded : this.store.get();
    }

    @Override
    public boolean loadsFromBackingStore() {
        return store.loadsFromBackingStore();
    }
}

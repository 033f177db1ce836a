package app.cache;

import app.model.Preferences;

/**
 * Source of Preferences that can be refreshed on demand.
 */
public interface CacheHandle {
    void reload();

    Preferences get();

    boolean loadsFromBackingStore();
}

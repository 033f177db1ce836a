package com.velledex.common.objectstore;

import app.model.Preferences;

/**
 * Where the object store's preferences are kept.
 */
public interface PreferencesStoreAPI {

    Preferences load();

    void save(Preferences preferences);
}

package com.velledex.common.objectstore;

import app.model.Preferences;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import managers.PreferencesManager;
import objectstore.ObjectManagerListener;
import objectstore.ObjectStoreException;

/**
 * Keeps the preferences in memory, loaded from a {@link PreferencesStoreAPI} by {@link #init()} and
 * written back to it on every save; listeners are told of each update.
 */
public class SimplePreferencesManager implements PreferencesManager {

    private final PreferencesStoreAPI store;
    private final List<ObjectManagerListener> listeners = new CopyOnWriteArrayList<>();
    private Preferences preferences;

    public SimplePreferencesManager(PreferencesStoreAPI store) {
        this.store = store;
    }

    /** Loads the preferences from the store. */
    public synchronized void init() throws ObjectStoreException, IOException {
        try {
            this.preferences = store.load();
        } catch (RuntimeException e) {
            throw new ObjectStoreException(e);
        }
    }

    @Override
    public synchronized Preferences get() {
        return preferences;
    }

    @Override
    public synchronized Preferences getActualPreferences() {
        if (preferences == null) {
            preferences = store.load();
        }
        return preferences;
    }

    @Override
    public void savePreferences(Preferences preferences) throws ObjectStoreException {
        updateObject(preferences);
    }

    @Override
    public void updateObject(Preferences preferences) throws ObjectStoreException {
        synchronized (this) {
            try {
                store.save(preferences);
            } catch (RuntimeException e) {
                throw new ObjectStoreException(e);
            }
            this.preferences = preferences;
        }
        for (ObjectManagerListener listener : listeners) {
            listener.onUpdated(preferences);
        }
    }

    @Override
    public void addObjectManagerListener(ObjectManagerListener listener) {
        listeners.add(listener);
    }

    /** The preferences are kept in memory, so a reload does not need the backing store. */
    @Override
    public boolean loadsFromBackingStore() {
        return false;
    }
}

package managers;

import app.model.Preferences;
import objectstore.ObjectManagerListener;
import objectstore.ObjectStoreException;

/**
 * The preferences of the object store: loaded once, kept in memory, saved back on change, with
 * listeners told of updates.
 */
public interface PreferencesManager {

    /** The preferences as loaded (null before the first load). */
    Preferences get();

    /** The current preferences, loaded first when needed. */
    Preferences getActualPreferences();

    void savePreferences(Preferences preferences) throws ObjectStoreException;

    void updateObject(Preferences preferences) throws ObjectStoreException;

    void addObjectManagerListener(ObjectManagerListener listener);

    /** True when a reload reads the backing store rather than memory. */
    boolean loadsFromBackingStore();
}

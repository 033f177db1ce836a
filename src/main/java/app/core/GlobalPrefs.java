package app.core;

import com.velledex.utilities.exceptions.NotFoundException;

// Internal singleton for hiding access to prefs.
public enum GlobalPrefs {
    INSTANCE;

    public PrefStore prefs;

    GlobalPrefs() {
    }

    public String getString(PrefKey prefKey, String defaultValue) {
        checkGlobal(prefKey);
        // checkGlobal throws unless the key is global and setPrefs has been called.
        return prefs.getString(prefKey.getKey(), defaultValue);
    }

    public PrefStore requirePrefs() throws NotFoundException {
        // Unlike getString, this throws a checked NotFoundException when no store is set.
        if (prefs == null) throw new NotFoundException();
        return prefs;
    }

    public void setPrefs(PrefStore pstore) {
        this.prefs = pstore;
    }

    /** Same as {@link #setPrefs(PrefStore)} (the name the start path uses). */
    public void setStore(PrefStore pstore) {
        setPrefs(pstore);
    }

    /** Same as {@link #requirePrefs()} (the name the component graph uses). */
    public PrefStore getStore() throws NotFoundException {
        return requirePrefs();
    }

    public final void checkGlobal(PrefKey prefKey) {
        if (!prefKey.isGlobal()) {
            throw new IllegalArgumentException("Pref " + prefKey + " is not global");
        }
        if (prefs == null) {
            throw new IllegalStateException("Must call initialize");
        }
    }
}

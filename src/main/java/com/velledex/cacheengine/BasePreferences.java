package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.manager.EventBus;
import com.velledex.utilities.PrefValue;
import com.velledex.utilities.SettingsDefaults;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.core.PrefChangedEvent;
import app.core.PrefStore;

/**
 * The raw preference store: one SharedPreferences file of the application, as the VpnComponent
 * preferences factory opens it (or a named file for the stores derived from this one). After
 * {@link #initialize} every change of a value in the file is posted on the event bus as a
 * PrefChangedEvent carrying this store, the key and the defaults.
 */
public class BasePreferences implements PrefStore {
    public final SharedPreferences prefs;
    public final String storeName;
    public SettingsDefaults defaults;
    public EventBus eventBus;
    // SharedPreferences keeps its listeners only weakly: the store holds its own.
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;

    public BasePreferences(VpnComponent sharedConfig) {
        this(sharedConfig.createSharedPreferences(),
                sharedConfig.getPrefsName() != null ? sharedConfig.getPrefsName() : "default");
    }

    public BasePreferences(Context context, String fileName) {
        this(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), fileName);
    }

    protected BasePreferences(SharedPreferences prefs, String storeName) {
        this.prefs = prefs;
        this.storeName = storeName;
    }

    /** Sets the defaults reported with each change and starts posting changes to the bus. */
    public void initialize(SettingsDefaults settingsDefaults, EventBus bus) {
        this.defaults = settingsDefaults;
        this.eventBus = bus;
        if (changeListener == null) {
            changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // a null key is a clear() of the whole file (API 30+)
                    if (key != null && eventBus != null) {
                        eventBus.post(new PrefChangedEvent(BasePreferences.this, key, defaults));
                    }
                }
            };
            prefs.registerOnSharedPreferenceChangeListener(changeListener);
        }
    }

    public String getStoreName() {
        return storeName;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public boolean hasPrefOrCached(String key, boolean orCached) {
        // the raw store caches nothing: only stored values count
        return prefs.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public Set getStringSet(String key, Set defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }

    @Override
    public Map getAll() {
        return prefs.getAll();
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return true;
    }

    @Override
    public boolean putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return true;
    }

    @Override
    public boolean setLongPref(String key, long value, boolean commitSync) {
        SharedPreferences.Editor editor = prefs.edit().putLong(key, value);
        if (commitSync) {
            return editor.commit();
        }
        editor.apply();
        return true;
    }

    @Override
    public boolean putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean putStringSet(String key, Set values) {
        prefs.edit().putStringSet(key, values).apply();
        return true;
    }

    /** All values in one commit; a value of a type SharedPreferences cannot hold fails the batch. */
    @Override
    @SuppressWarnings("unchecked")
    public boolean putBatch(Map values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Object raw = entry.getValue() instanceof PrefValue
                    ? ((PrefValue) entry.getValue()).getValue() : entry.getValue();
            if (raw == null) {
                editor.remove(key);
            } else if (raw instanceof Boolean) {
                editor.putBoolean(key, (Boolean) raw);
            } else if (raw instanceof Integer) {
                editor.putInt(key, (Integer) raw);
            } else if (raw instanceof Long) {
                editor.putLong(key, (Long) raw);
            } else if (raw instanceof Float) {
                editor.putFloat(key, (Float) raw);
            } else if (raw instanceof String) {
                editor.putString(key, (String) raw);
            } else if (raw instanceof Set) {
                editor.putStringSet(key, (Set<String>) raw);
            } else {
                return false;
            }
        }
        return editor.commit();
    }

    @Override
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    @Override
    public String toString() {
        return storeName + "=" + prefs.getAll();
    }
}

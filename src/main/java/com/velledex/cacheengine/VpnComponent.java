package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Factory of the application's SharedPreferences. CacheInitializer creates it once with the
 * resolved file name and asks it for the preferences on its background thread; CacheEngineModule
 * keeps it as the backing of the raw preference store. A null file name (the VPN application sets
 * CacheInitializer.prefsFileName to null) means the default shared preferences, the file the
 * screens register their change listeners on. isSdk is accepted for the SDK build, whose file name
 * is already resolved by the caller.
 */
public class VpnComponent {
    private final Context context;
    private final String prefsName;

    public VpnComponent(Context context, String prefsName, boolean isSdk) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefsName = prefsName;
    }

    public SharedPreferences createSharedPreferences() {
        if (prefsName == null) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String getPrefsName() {
        return prefsName;
    }
}

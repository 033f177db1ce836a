package com.velledex.cacheengine;

import android.content.Context;

/**
 * The store GlobalPrefs reads the preferences shared by all users of the device from: a
 * BasePreferences over its own SharedPreferences file ("mobo_global_prefs"), so the engine's
 * multi-user listener reaches that file like any other raw store.
 */
public class IpHandler extends BasePreferences {

    public IpHandler(Context context, String fileName) {
        super(context, fileName);
    }
}

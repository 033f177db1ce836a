package com.velledex.cacheengine;

import android.content.Context;

import app.core.ScopedPrefs;

/**
 * A scoped preference store: a preferences file of its own, apart from the main one. Without a
 * name it is the store of the preferences marked secure (PrefKey.isSecure, e.g. passwords), which
 * AppPreferences routes those keys to.
 */
public class PrefsHandler extends BasePreferences implements ScopedPrefs {
    public static final String FILE_NAME = "mobo_secure_prefs";

    public PrefsHandler(Context context) {
        super(context, FILE_NAME);
    }

    public PrefsHandler(Context context, String fileName) {
        super(context, fileName);
    }
}

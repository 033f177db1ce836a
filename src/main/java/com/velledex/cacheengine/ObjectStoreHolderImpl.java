package com.velledex.cacheengine;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import app.cache3.ManagedConfiguration;

/**
 * The managed configuration the device management (EMM/MDM) sets for the app: Android's application
 * restrictions, read afresh at each call so that a pushed change applies at once.
 */
public class ObjectStoreHolderImpl implements ManagedConfiguration {
    private final Context context;

    public ObjectStoreHolderImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getString(String key, String defaultValue) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (manager == null) {
            return defaultValue;
        }
        Bundle restrictions = manager.getApplicationRestrictions();
        if (restrictions == null || !restrictions.containsKey(key)) {
            return defaultValue;
        }
        Object value = restrictions.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }
}

package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.manager.UiHelper;

import app.core.PreferenceApi;
import app.dns2.SharedStateApi;
import client.ClientContext;
import controller.ControllerState;

/**
 * The providers' shared state in a preferences file of its own ("mobo_shared_state"), so it
 * survives restarts of the engine and of the app.
 */
public class PrefKeyedSourceImpl implements SharedStateApi {
    public static final String FILE_NAME = "mobo_shared_state";

    private final Context context;
    private final ControllerState controllerState;
    private final ClientContext clientContext;
    private final PreferenceApi prefs;
    private final UiHelper uiHelper;

    public PrefKeyedSourceImpl(Context context, ControllerState controllerState, ClientContext clientContext,
                               PreferenceApi prefs, UiHelper uiHelper) {
        this.context = context;
        this.controllerState = controllerState;
        this.clientContext = clientContext;
        this.prefs = prefs;
        this.uiHelper = uiHelper;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        store().edit().remove(key).apply();
    }
}

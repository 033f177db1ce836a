package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.posture.PostureProvider;

import app.core.PreferenceApi;

/**
 * The posture settings of the running configuration: each call reads the global configuration
 * current at that moment, so a configuration update changes the next check.
 */
public class DevicePostureSource implements PostureProvider {
    private final Context context;
    private final PreferenceApi prefs;

    public DevicePostureSource(Context context, PreferenceApi prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public GlobalConfig.DevicePostureConfig getPostureConfig() {
        return MoboConfigInstance.get().getGlobal().getDevicePosture();
    }
}

package com.valsaro.pr.eventcollector.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Device settings the event collector looks at.
 */
public final class DeviceSettings {
    private DeviceSettings() {
    }

    /** True when the user turned off automatic (network-provided) date and time. */
    public static boolean isAutoDateTimeSettingsDisabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 0;
    }
}

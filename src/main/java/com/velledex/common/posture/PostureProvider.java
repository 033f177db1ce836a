package com.velledex.common.posture;

import com.velledex.common.config.GlobalConfig;

/**
 * Where the device posture checks take their settings from (detect root, detect instrumentation,
 * the detection intervals while awake and asleep).
 */
public interface PostureProvider {

    /** The posture settings in force now. */
    GlobalConfig.DevicePostureConfig getPostureConfig();
}

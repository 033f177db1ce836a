package com.velledex.common.posture;

/**
 * The device posture detector of the engine's graph (CacheEngineModule.provideDevicePostureDetector,
 * built by PostureFactory for the client and its device).
 */
public interface PostureCheck {
}

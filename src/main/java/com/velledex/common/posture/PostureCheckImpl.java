package com.velledex.common.posture;

/**
 * The posture detector PostureFactory builds: the checks themselves run in the injected
 * PostureChecker (DevicePosture), so this detector carries no state of its own.
 */
public class PostureCheckImpl implements PostureCheck {
}

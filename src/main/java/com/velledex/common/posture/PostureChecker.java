package com.velledex.common.posture;

import com.velledex.utilities.SimpleCallbackAPI;

import java.util.Set;

/**
 * Checks the device's posture (instrumentation or tampering found on the device) and tells its
 * listeners the set of issues found.
 */
public interface PostureChecker {

    /** Adds a listener called with the set of posture issues after each check. */
    void addListener(SimpleCallbackAPI<Set> listener);

    /** Runs a posture check now. */
    void runCheck();

    /** The device went to sleep (screen off) or woke up: checks pause while asleep. */
    void onSleepStateChange(boolean asleep);
}

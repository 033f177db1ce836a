package com.valsaro.ras.sdk;

import androidx.annotation.Keep;
import androidx.compose.runtime.internal.StabilityInferred;

/**
 * This result encapsulates the information from processing a logout request.
 * There is currently only one piece of information that can be relayed to the caller.
 */
@Keep
@StabilityInferred(parameters = 0)
public final class LogoutResult extends RasResult {
    public static final int $stable = 0;

    /**
     * Indicates whether the user is logged out.
     */
    private final boolean isLoggedOut;

    /**
     * The logout outcome is fixed when the object is built and cannot change afterwards.
     */
    public LogoutResult(boolean isLoggedOut) {
        this.isLoggedOut = isLoggedOut;
    }

    public final boolean isLoggedOut() {
        return this.isLoggedOut;
    }
}

package com.valsaro.ras.sdk.models;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Base type for the SSO auth code response variants; it holds no state.
 */
@StabilityInferred(parameters = 0)
public abstract class AuthCodeSsoResponse {
    public static final int $stable = 0;
}

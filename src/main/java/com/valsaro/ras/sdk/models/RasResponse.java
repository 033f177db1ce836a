package com.valsaro.ras.sdk.models;

import androidx.annotation.Keep;
import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Open base class for SDK responses; it holds no fields.
 */
@Keep
@StabilityInferred(parameters = 0)
public class RasResponse {
    public static final int $stable = 0;
}

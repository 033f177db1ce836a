/*
 * A RasResult subtype with no data of its own, marking an outcome with no payload.
 */
package com.valsaro.ras.sdk;

import androidx.annotation.Keep;
import androidx.compose.runtime.internal.StabilityInferred;

@Keep
@StabilityInferred(parameters = 0)
public final class NoResult extends RasResult {
    public static final int $stable = 0;
}

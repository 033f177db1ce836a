/*
 * Six run states, kept by the Keep annotation through code shrinking; getEntries returns one
 * EnumEntries list built from values() in declaration order.
 */
package com.valsaro.commonssdk;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum RunState {
        Undefined,
        InQueue,
        Running,
        Finished,
        InOutQueue,
        Crashed;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

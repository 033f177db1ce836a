package com.valsaro.commonssdk;

import androidx.annotation.Keep;

import ri.a_2;
import ri.b_2;

/**
 * Kept from shrinking so its constant names survive, since code may look the states up by name.
 */
@Keep
public enum RunState {
        Undefined,
        InQueue,
        Running,
        Finished,
        InOutQueue,
        Crashed;

    /**
     * Captures values() once at class load, so every call to getEntries returns the same shared
     * object.
     */
    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}

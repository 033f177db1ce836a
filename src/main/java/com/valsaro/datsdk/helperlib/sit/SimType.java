/*
 * Enumerates physical SIM and eSIM, with the constant list cached in $ENTRIES.
 */
package com.valsaro.datsdk.helperlib.sit;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SimType {
    SIM, ESIM;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

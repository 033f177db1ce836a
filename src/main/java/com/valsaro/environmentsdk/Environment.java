/*
 * Lists the fourteen environments as enum constants, with an entries view built once from values()
 * and a lookup of a constant's name by its position.
 */
package com.valsaro.environmentsdk;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import environment.EnvironmentCompanion;

@Keep
public enum Environment {
    PROD,
    PPD,
    PPD2,
    STAGING,
    STAGING2,
    PLAB01,
    QA2,
    ILAB01,
    QLAB07,
    QLAB02,
    QLAB06,
    QLAB01,
    TV_TMM,
    LOCAL_HOST;

    public static EnumEntries getEntries() {
        return entries;
    }

    public static final EnvironmentCompanion Companion = new EnvironmentCompanion();
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    /**
     * Index 0 gives "PROD" and index 13 gives "LOCAL_HOST"; an index outside 0 to 13 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getName(int index) {
        return values()[index].name();
    }
}

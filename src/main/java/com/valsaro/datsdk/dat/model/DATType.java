/*
 * Lists the three Dat types; the SerializedName values make Gson write and read each constant as
 * the string "1", "2" or "3" rather than its name.
 */
package com.valsaro.datsdk.dat.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum DATType {
    @SerializedName("1")
    LDat(1),
    @SerializedName("2")
    EDat(2),
    @SerializedName("3")
    AKADat(3);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    DATType(int type) {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

/*
 * Lists the three notification types, each with a short text value, and exposes them as a Kotlin
 * EnumEntries list built once from values() when the enum is initialized.
 */
package com.valsaro.pushhandlersdk.model;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum NotificationType {
    TYPE_1FA("1FA"),
    TYPE_2FA("2FA"),
    TYPE_ANY("ANY");

    public final String getValue() {
        return this.value;
    }

    private final String value;

    public static EnumEntries getEntries() {
        return NotificationType.entries;
    }

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    private NotificationType(String value) {
        this.value = value;
    }
}

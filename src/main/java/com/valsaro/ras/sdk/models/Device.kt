/*
 * Serializable description of the host device; most fields default to android.os.Build values read
 * at construction, while identifier and network fields stay null unless supplied.
 */
package com.valsaro.ras.sdk.models

import android.os.Build
import kotlinx.serialization.Serializable

/**
 * osVersion holds the numeric SDK level as text, for example "34".
 */
@Serializable
data class Device(
    val deviceId: String? = null,
    val type: String = "Mobile",
    val os: String = "Android",
    val osVersion: String = Build.VERSION.SDK_INT.toString(),
    // Device name is capped at 50 characters
    val deviceName: String = Build.DEVICE.take(50),
    val make: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val network: String? = null,
    val imsi: String? = null,
    val imei: String? = null
)

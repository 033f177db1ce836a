/*
 * Gson model of the device, serialized under snake_case keys. Most fields default to values read
 * from android.os.Build when the object is built, so callers must supply only network and imsi.
 * @Keep stops code shrinking from renaming the fields that Gson reads by reflection.
 */
package com.valsaro.datsdk.networkauth.models

import android.os.Build
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Device
    (
    @SerializedName("device_id") val device_id: String = Build.DEVICE,
    @SerializedName("type") val type: String = "Mobile",
    @SerializedName("os") val os: String = "Android",
    @SerializedName("os_version") val os_version: String = Build.VERSION.SDK_INT.toString(),
    @SerializedName("device_name") val device_name: String = Build.DEVICE,
    @SerializedName("make") val make: String = Build.MANUFACTURER,
    @SerializedName("model") val model: String = Build.MODEL,
    @SerializedName("network") val network: String,
    @SerializedName("imsi") val imsi: String?,
    @SerializedName("imei") val imei: String? = null
)

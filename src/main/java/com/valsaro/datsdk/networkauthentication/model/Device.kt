/*
 * Describes the handset for a request body, serialized by Gson. Defaults come from
 * android.os.Build at construction time. The caller must supply device_id, network, imsi and imei.
 */
package com.valsaro.datsdk.networkauthentication.model

import android.os.Build
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import okhttp3.internal.trimSubstring

@Keep
internal data class Device(
    @SerializedName("device_id")
    val device_id: String,
    @SerializedName("type")
    val type: String = "Mobile",
    @SerializedName("os")
    val os: String = "Android",
    @SerializedName("os_version")
    val os_version: String = Build.VERSION.SDK_INT.toString(),
    @SerializedName("device_name")
    val device_name: String = Build.DEVICE.run {
        /**
         * Only names over 50 characters are changed; shorter ones pass through untouched,
         * whitespace included.
         */
        if (length > 50) {
            // Keeps characters 0 to 50 and also strips ASCII whitespace from both ends of that
            // range, so a 60-character name yields at most 50 characters.
            trimSubstring(0, 50)
        } else {
            this
        }
    },
    @SerializedName("make")
    val make: String = Build.MANUFACTURER,
    @SerializedName("model")
    val model: String = Build.MODEL,
    @SerializedName("network")
    val network: String,
    @SerializedName("imsi")
    val imsi: String,
    @SerializedName("imei")
    val imei: String
)

/*
 * Carries app and SDK details that Gson writes under snake_case keys; SDK version, name and
 * package have fixed defaults, app_version is read from DeviceUtils when each instance is built,
 * and cnf and lang must always be supplied.
 */
package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.valsaro.commonssdk.utils.DeviceUtils

/**
 * Keep stops shrinking from renaming or removing the fields Gson reads by reflection.
 */
@Keep
internal data class App(
    @SerializedName("push_token")
    val push_token: String? = null,
    @SerializedName("sdk_version")
    val sdk_version: String = "10.3.0",
    @SerializedName("sdk_name")
    val sdk_name: String = "datsdk",
    @SerializedName("app_pkg_id")
    val app_pkg_id: String = "com.valsaro.tmoagent",
    @SerializedName("app_version")
    val app_version: String = DeviceUtils.getAppVersion(),
    @SerializedName("cnf")
    val cnf: String,
    @SerializedName("lang")
    val lang: String
) {
    companion object {
        const val UNKNOWN = "UNKNOWN"
    }
}

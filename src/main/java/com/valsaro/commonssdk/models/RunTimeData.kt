/*
 * Describes one SDK session: the identifiers passed to the constructor, plus user and session
 * flags copied from the shared RunTimeVariables instance when the object is built. Those copies
 * are independent fields, so later changes to the singleton do not reach them, while
 * isBioRegistered and isV4CallEnabled read the singleton live.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.Keep

@Keep
open class RunTimeData(
    val clientId: String,
    val environment: String,
    val transId: String,
    val sdkVersion: String,
    val isWebSession: Boolean = false
) {
    var language: Int = 0
    val runTimeVariables: RunTimeVariables = RunTimeVariables.getInstance()
    var isKeepMeLogin: Boolean = runTimeVariables.isKeepMeLogin
    var isNotMeUser: Boolean = runTimeVariables.isNotMeUser
    var notMeUserId: String? = runTimeVariables.notMeUserId
    var notMeSessionId: String? = runTimeVariables.notMeSessionId
    var notMeSessionTtl: String? = runTimeVariables.notMeSessionTtl
    var notMeUUID: String? = runTimeVariables.notMeUUID
    var displayType: String? = runTimeVariables.displayType

    /**
     * && binds tighter than ||, so any displayType that uppercases to "O" or "N" gives true; "n"
     * gives true, while null or "" gives false.
     */
    fun isMsisdnOptional(): Boolean =
        displayType?.isNotEmpty() == true && displayType?.uppercase() == "O" || displayType?.uppercase() == "N"

    /**
     * Read live on each access, unlike the fields copied above.
     */
    val isBioRegistered: Boolean
        get() = runTimeVariables.isBioRegistered

    /**
     * False unless MULTI_CARRIER_TOKEN was explicitly enabled through setConfigServiceEnabled.
     */
    fun isV4CallEnabled(): Boolean {
        return runTimeVariables.configServiceEnabled(ConfigService.MULTI_CARRIER_TOKEN)
    }

}

/*
 * Collects the fields of a DAT request when the object is constructed. Transaction and client ids
 * come from RunTimeData, along with the Android device and the biometric and push states as their
 * toString text. Nothing is recomputed later.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

import com.valsaro.commonssdk.utils.BasUtils
import com.valsaro.commonssdk.utils.DeviceUtils

import runtime.RunTimeData

@Keep
open class DatRequest(runTimeData: RunTimeData){
    val trans_id = runTimeData.transId()
    val iam = Iam(runTimeData.clientId())
    val device = DeviceUtils.getAndroidDevice(runTimeData.context())
    val isDeviceBioEnrolled = BasUtils.isBioEnrolled().toString()
    val isDeviceBioCapable = BasUtils.isBioCapabale().toString()
    val isDeviceBioRegistered = runTimeData.isBioRegistered().toString()
    val isPushNotificationsEnabled = DeviceUtils.isPushNotificationEnabled().toString()
}

/*
 * Holds the device init request: the device public key, an optional previous key, and defaults
 * filled from the task's runtime data (FCM token, transaction id, IAM info and Android device
 * details), with the algorithm fixed to AES-256-CBC.
 */
package com.valsaro.datsdk.dat.tasks

import androidx.annotation.Keep

import com.valsaro.commonssdk.fcm.FCMTokenRepo
import com.valsaro.commonssdk.utils.AndroidDevice
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.datsdk.dat.model.Iam

import core.InitDeviceDetailsTask

@Keep
internal class InitDeviceRequest(
    private val task: InitDeviceDetailsTask,
    val Device_PK: String,
    val Old_Device_PK: String?,
    val FCM_ID: String? = FCMTokenRepo.getFCMTokenForEnv(task.runTimeData.env),
    val Algorithm: String = "AES-256-CBC",
    val trans_id: String = task.runTimeData.transId,
    val iam: Iam = Iam(task.runTimeData.iamInfo),
    val device: AndroidDevice = DeviceUtils.getAndroidDevice(task.runTimeData.context),
)

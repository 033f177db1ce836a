/*
 * Builds a DAT request from the carrier token info held in opData under CARRIER_TOKEN_INFO. It
 * adds the FCM token for the runtime environment, and device attributes made from the PoP signing
 * key and the carrier's msisdn, imsi and imei.
 */
package com.valsaro.datsdk.dat.tasks

import androidx.annotation.Keep

import com.valsaro.commonssdk.fcm.FCMTokenRepo
import com.valsaro.datsdk.dat.model.DatRequest
import com.valsaro.datsdk.dat.model.DeviceAttributes
import com.valsaro.datsdk.helperlib.sit.CarrierTokenInfo

import core.GetAKADatTask
import core.RunTimeData

import java.util.HashMap

@Keep
internal class AKADatRequest(
    private val task: GetAKADatTask,
    opData: HashMap<String, Any>,
    runTimeData: RunTimeData,
    popSigningKey: String,
) : DatRequest(runTimeData) {

    /**
     * The cast throws when the entry is absent or of another type. The field is transient, so only
     * the values copied from it below are serialized.
     */
    @Transient
    val carrierTokenInfo = opData["CARRIER_TOKEN_INFO"] as CarrierTokenInfo

    val carrier_token = carrierTokenInfo.carrierToken

    val FCM_ID = FCMTokenRepo.getFCMTokenForEnv(runTimeData.env)

    val Device_Attributes =
        DeviceAttributes(
            popSigningKey,
            carrierTokenInfo.msisdn,
            carrierTokenInfo.imsi,
            carrierTokenInfo.imei,
        )
}

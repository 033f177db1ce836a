/*
 * Builds the device-attributes JSON. Carrier msisdn, imsi and imei are added only when
 * carrierTokenInfo is non-null, and Pop_Signing_Key is added in every case.
 */
@file:JvmName("DatRequestKt")

package com.valsaro.datsdk.dat.model

import com.valsaro.datsdk.helperlib.sit.CarrierTokenInfo

import org.json.JSONObject

internal fun getDeviceAttributesJson(popSigningKey: String, carrierTokenInfo: CarrierTokenInfo?): JSONObject {
    return JSONObject().apply {
        if (carrierTokenInfo!= null) {
            put("msisdn", carrierTokenInfo.msisdn)
            put("imsi", carrierTokenInfo.imsi)
            put("imei", carrierTokenInfo.imei)
        }
        put("Pop_Signing_Key", popSigningKey)
    }
}

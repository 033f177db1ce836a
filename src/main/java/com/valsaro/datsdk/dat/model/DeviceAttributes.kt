/*
 * Exposes popSigningKey as Pop_Signing_Key, the key getDeviceAttributesJson also writes.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

/**
 * DeviceAttributes class
 */
@Keep
open class DeviceAttributes(popSigningKey:String, val msisdn:String?, val imsi:String?, val imei:String?) {
    val Pop_Signing_Key: String = popSigningKey
}

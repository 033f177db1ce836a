package com.valsaro.datsdk.networkauthentication.model

import androidx.annotation.Keep

/**
 * This Network Auth Request Config Data class will be payload from application
 *
 * @param clientId the payload of clientId from app
 * @param oauthParams the payload of OAuth parameters from app
 * @param useCurrentDat the payload of useCurrentDat from app
 * @param fcmId the payload of fcmId from app
 */
@Keep
data class NetworkAuthRequestConfig(
        val clientId: String,
        val oauthParams: Map<String, String>,
        val useCurrentDat: Boolean = false,
        val fcmId:String? = null
    )

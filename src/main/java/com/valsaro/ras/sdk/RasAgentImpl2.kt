/*
 * Wraps one RasRepository per instance, with the repository and every call sharing a single
 * AuthRunTimeData context built from the constructor arguments. Most calls hand the work to the
 * repository, then refresh UserInfo and clear the context once the result is back; the
 * config-based getAuthCode overload forwards directly and does neither. Where extra parameters are
 * given, they are copied into a fresh map and set on the context before the repository call, so
 * context and repository see the same map.
 */
package com.valsaro.ras.sdk

import app.auth.AuthRunTimeData
import com.valsaro.commonssdk.models.ASDKRequestConfig
import com.valsaro.ras.model.UserInfo
import com.valsaro.remreporting.FlowTypes
import java.util.LinkedHashMap

internal class RasAgentImpl2 (clientId: String, environment: String, transId: String, clientSupport: Boolean): RasAgentBase(), RasAgent {

    /**
     * Every call on this instance reads and then clears this same object.
     */
    val requestContext = AuthRunTimeData(clientId, environment, transId, clientSupport)
    val repository = RasRepository(requestContext)

    /**
     * The also block runs only after the repository call completes, and the UserInfo refresh
     * happens before the context is cleared.
     */
    suspend fun configCall() = repository.configCall().also {
        UserInfo.populateUserInfoFromRasUserInfo()
        requestContext.clear()
    }
    /**
     * Passing true selects the V1 profile call; profileV3Call below passes false to the same
     * repository method.
     */
    override suspend fun profileV1Call() = repository.profileCall(true).also {
        UserInfo.populateUserInfoFromRasUserInfo()
        requestContext.clear()
    }

    override suspend fun profileV3Call() = repository.profileCall(false).also {
        UserInfo.populateUserInfoFromRasUserInfo()
        requestContext.clear()
    }

    override suspend fun logout(extraParams: Map<String, String>): RasResult {
        // The LinkedHashMap copy keeps the caller's insertion order, and changes to it do not
        // reach the caller's map.
        val params = LinkedHashMap<String, String>()
        params.putAll(extraParams)
        requestContext.setExtraParams(params)
        return repository.logout(params).also {
            UserInfo.populateUserInfoFromRasUserInfo()
            requestContext.clear()
        }
    }

    override suspend fun getAuthCode(
        extraParams: Map<String, String>,
        scrubbedURL: String?,
        scrubbedParams: String?
    ): RasResult {
        val params = LinkedHashMap<String, String>()
        params.putAll(extraParams)
        requestContext.setExtraParams(params)
        return repository.getAuthCode(params, scrubbedURL, scrubbedParams).also {
            UserInfo.populateUserInfoFromRasUserInfo()
            requestContext.clear()
        }
    }

    /**
     * Skips setExtraParams, the UserInfo refresh and the context clear that the other calls
     * perform.
     */
    override suspend fun getAuthCode(config: ASDKRequestConfig): RasResult {
        return repository.getAuthCode(config)
    }

    override suspend fun getAccessToken(
        extraParams: Map<String, String>,
        scrubbedURL: String?,
        scrubbedParams: String?,
        flowType: FlowTypes,
        keepMeLogin: Boolean
    ): RasResult {
        // toMutableMap also builds an insertion-ordered copy, matching the LinkedHashMap copies
        // above.
        val params = extraParams.toMutableMap()
        requestContext.setExtraParams(params)
        return repository.getAccessToken(
            params,
            scrubbedURL,
            scrubbedParams,
            flowType,
            keepMeLogin
        ).also {
            UserInfo.populateUserInfoFromRasUserInfo()
            requestContext.clear()
        }
    }

    /**
     * Living on the companion, one map and one lock object are shared by every instance.
     */
    internal companion object {
        val cache = mutableMapOf<String, Any>()
        val lock = Any()
    }
}

package com.valsaro.datsdk.dat

import androidx.annotation.Keep
import com.google.gson.Gson
import com.valsaro.datsdk.dat.model.DATType
import com.valsaro.datsdk.dat.model.DatResponse
import com.valsaro.datsdk.dat.model.JWT
import com.valsaro.datsdk.dat.model.NetworkDatResponse
import com.valsaro.datsdk.dat.model.SimpleDAT
import com.valsaro.datsdk.dat.utils.DATPreferences
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthRequestConfig
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthResponse
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthToken
import com.valsaro.datsdk.networkauthentication.model.NetworkToken
import com.valsaro.environmentsdk.Environment
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import operations.AsdkOperation
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The DAT agent: hands out the DATs cached in [DATPreferences] while they stay valid and fetches
 * new ones from the carrier's token service otherwise. The service's addresses come from the
 * environment configuration ([EnvironmentSdkImpl], keys [API_LDAT], [API_EDAT], [API_AKA_DAT],
 * API_NETWORK_TOKEN), so each environment can point them anywhere.
 * One agent is shared ([instance], see getOrCreateAgent).
 */
@Keep
class DatAgentImpl(
    val clientId: String,
    val environment: Environment,
    val transId: String,
) : DatAgentInternal {

    companion object {
        /** The shared agent; getOrCreateAgent replaces it when the environment changes. */
        @Volatile
        var instance: DatAgentImpl? = null

        const val API_LDAT = "API_LDAT"
        const val API_EDAT = "API_EDAT"
        const val API_AKA_DAT = "API_AKA_DAT"
        private const val API_NETWORK_TOKEN = "API_NETWORK_TOKEN"
        private const val TIMEOUT_SECONDS = 30L
    }

    private val datPrefs: DATPreferences
        get() = DATPreferences.getInstance(environment.name, clientId)

    private val json = Json { ignoreUnknownKeys = true }

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    override fun getDatTransId(): String = transId

    override suspend fun clearAllDats() {
        datPrefs.clearAllDats()
    }

    /**
     * A cached AKA DAT, else a cached LDAT, else a new LDAT from the service. [forceRefresh] skips
     * the cache.
     */
    override suspend fun getDat(forceRefresh: Boolean): Dat {
        if (!forceRefresh) {
            cached(DATType.AKADat)?.let { return it }
            cached(DATType.LDat)?.let { return it }
        }
        return fetch(DATType.LDat)
    }

    override suspend fun getEDat(): Dat = cached(DATType.EDat) ?: fetch(DATType.EDat)

    override suspend fun getLDat(): Dat = cached(DATType.LDat) ?: fetch(DATType.LDat)

    override suspend fun getAKADat(forceRefresh: Boolean): Dat =
        (if (forceRefresh) null else cached(DATType.AKADat)) ?: fetch(DATType.AKADat)

    /** The AKA DAT where one is cached or can be fetched, else the enriched DAT. */
    override suspend fun getNetworkDAT(): Dat {
        val aka = getAKADat(false)
        return if (aka.isSuccess) aka else getEDat()
    }

    override suspend fun getAKADatForNetworkAuth(clientId: String, forceRefresh: Boolean): Dat {
        if (clientId == this.clientId) return getAKADat(forceRefresh)
        return DatAgentImpl(clientId, environment, transId).getAKADat(forceRefresh)
    }

    override fun getDatWithPriorityFlagsObservable(): AsdkOperation<DatResponse> {
        return AsdkOperation.create<DatResponse> {
            CoroutineScope(Dispatchers.IO).launch {
                val aka = getAKADat(false)
                val dat = if (aka.isSuccess) aka else getLDat()
                it.onNext(DatResponse(dat.datToken, dat.asdkException, dat.sessionActions))
            }
        }
    }

    /**
     * Exchanges the AKA DAT (the cached one when the config asks for the current DAT) for a
     * network auth token at the API_NETWORK_TOKEN service.
     */
    override suspend fun getNetworkAuthenticationToken(networkAuthRequestConfig: NetworkAuthRequestConfig): Token {
        val dat = getAKADatForNetworkAuth(networkAuthRequestConfig.clientId, !networkAuthRequestConfig.useCurrentDat)
        val datToken = dat.datToken
            ?: return NetworkAuthResponse(asdkException = dat.asdkException ?: ASDKException("Couldn't get AKA DAT"))
        return try {
            val body = JSONObject(networkAuthRequestConfig.oauthParams).apply {
                put("trans_id", transId)
                networkAuthRequestConfig.fcmId?.let { put("FCM_ID", it) }
            }
            val response = post(API_NETWORK_TOKEN, body, datToken)
            val token = Gson().fromJson(response, NetworkToken::class.java)
            NetworkAuthResponse(
                networkAuthToken = NetworkAuthToken(
                    token.access_token, token.access_token_type, token.access_token_ttl,
                    token.user_id, token.tmobileid, token.id_tokens ?: emptyList()
                ),
                sessionActions = dat.sessionActions
            )
        } catch (e: ASDKException) {
            NetworkAuthResponse(asdkException = e)
        } catch (e: Exception) {
            NetworkAuthResponse(asdkException = ASDKException("Network token request failed", e))
        }
    }

    /** The stored DAT of [type] while it stays valid for the next hour; an expired one is dropped. */
    private fun cached(type: DATType): Dat? {
        val simpleDat: SimpleDAT = when (type) {
            DATType.LDat -> datPrefs.getLDAT()
            DATType.EDat -> datPrefs.getEDAT()
            DATType.AKADat -> datPrefs.getAKADAT()
        } ?: return null
        val valid = try {
            simpleDat.isNotExpiredUntil()
        } catch (e: Exception) {
            false
        }
        if (valid) return Dat(simpleDat.datStr)
        when (type) {
            DATType.LDat -> datPrefs.removeLDAT()
            DATType.EDat -> datPrefs.removeEDAT()
            DATType.AKADat -> datPrefs.removeAKADAT()
        }
        return null
    }

    /**
     * Requests a DAT of [type] from the token service and stores it. A refused or unreachable
     * service, or a token of another type, gives a [Dat] carrying the exception.
     */
    private suspend fun fetch(type: DATType): Dat {
        return try {
            val body = JSONObject().apply {
                put("trans_id", transId)
                put("iam", JSONObject().put("client_id", clientId))
                if (type == DATType.AKADat) datPrefs.getCarrierToken()?.let { put("carrier_token", it) }
            }
            val pathKey = when (type) {
                DATType.LDat -> API_LDAT
                DATType.EDat -> API_EDAT
                DATType.AKADat -> API_AKA_DAT
            }
            val response = json.decodeFromString(NetworkDatResponse.serializer(), post(pathKey, body, null))
            val returnedType = JWT.createJWT(response.networkDat).getDatType()
            if (returnedType != type) {
                Dat(asdkException = ASDKException("Expected a ${type.name} but the service returned a ${returnedType.name}"))
            } else {
                Dat(datPrefs.saveDAT(response.networkDat).datStr)
            }
        } catch (e: ASDKException) {
            AsdkLog.e("DAT request failed", e)
            Dat(asdkException = e)
        } catch (e: Exception) {
            AsdkLog.e("DAT request failed", e)
            Dat(asdkException = ASDKException("DAT request failed: ${e.message}", e))
        }
    }

    /** POSTs [body] as JSON to the service named by [pathKey] and returns the response body. */
    private suspend fun post(pathKey: String, body: JSONObject, authorization: String?): String =
        withContext(Dispatchers.IO) {
            val url = EnvironmentSdkImpl.getEnvironmentConfig(environment.name, pathKey)
            val request = Request.Builder()
                .url(url)
                .header("content-type", "application/json; charset=utf-8")
                .header("x-transaction-id", transId)
                .apply { authorization?.let { header("authorization", it) } }
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ASDKException(response.code.toString(), "$pathKey answered ${response.code}: $text")
                }
                text
            }
        }
}

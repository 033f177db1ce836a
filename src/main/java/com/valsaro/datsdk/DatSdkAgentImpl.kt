/*
 * Serves cached DATs from DATPreferences and starts fresh fetches through DatAgent, all behind one
 * process-wide instance. Every cached read first compares the device's current DH and RSA public
 * key encodings with the ones stored in preferences. A mismatch deletes the cached DATs that
 * depend on that key and yields an empty string. Fetch methods launch a coroutine and push one
 * DatResponse into an AsdkOperation, carrying any failure in that response's exception field. The
 * network auth token is returned as a cold Flow that runs on the IO dispatcher.
 */
package com.valsaro.datsdk

import android.content.Context

import androidx.annotation.Keep

import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.datsdk.dat.model.DATType
import com.valsaro.datsdk.dat.utils.DATPreferences
import com.valsaro.datsdk.dat.model.DatResponse
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthRequestConfig
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthToken
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.popsigning.DHKeyPairHelper
import com.valsaro.popsigning.RsaKeyPairHelper

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import operations.AsdkOperation

/**
 * Singleton agent through which clients obtain DATs and read the cached ones.
 */
@Keep
class DatSdkAgentImpl private constructor(val clientId: String, val environment: String, val transId: String):
    DatSdkAgent {

    companion object {
        /**
         * Holds the single instance. Once it is set, the arguments of later getInstance calls are
         * ignored.
         */
        private var datSdkAgentImpl: DatSdkAgentImpl? = null
        /**
         * Provides the only instance of DatSdkAgentImpl, lazily creating one if needed.
         */
        @Keep
        @Synchronized
        @JvmStatic
        @Throws(ASDKException::class)
        fun getInstance(
            environment: String,
            clientId: String,
            transId: String
        ): DatSdkAgentImpl {
            // The first call's environment, clientId and transId win. A later call with other
            // values still gets the first instance. @Synchronized stops two concurrent first calls
            // from each building an instance.
            return datSdkAgentImpl ?: DatSdkAgentImpl(clientId, environment, transId)
                    .also { datSdkAgentImpl = it }
        }

    }

    /**
     * Maps a requested DAT type code to the DAT type to look up: 1 is LDat, anything else AKA Dat.
     */
    private fun getNewDatType(userSubscriberState: Int): DATType {
        // Example: 1 gives LDat, while 0, 2 or 3 all give AKADat. EDat is never chosen here.
        return if(userSubscriberState == 1) {
            DATType.LDat
        } else {
            DATType.AKADat
        }
    }

    /**
     * Provide the cached DAT.
     */
    private fun getCachedDat(datType: DATType): String {
        return when(datType){
            DATType.LDat -> {
                // LDat is invalidated when either the DH or the RSA key changed. AKADat below
                // checks only the RSA key.
                if(hasDeviceAnyPublicKeyChanged())
                     return clearLandEDatAndReturnEmpty()

                // A missing stored DAT, or one whose datStr is null, reads as an empty string.
                return datPrefs.getLDAT()?.datStr
                    ?: ""
            }
            DATType.EDat -> {
                if(hasDeviceAnyPublicKeyChanged())
                     return clearLandEDatAndReturnEmpty()

                return datPrefs.getEDAT()?.datStr
                    ?: ""
            }
            DATType.AKADat -> {
                if(hasDeviceRSAPublicKeyChanged())
                    return clearAKADatAndReturnEmpty()

                return datPrefs.getAKADAT()?.datStr
                    ?: ""
            }
        }
    }

    /**
     * Clears the cached server public key, EDat and LDat and returns an empty string.
     */
    private fun clearLandEDatAndReturnEmpty():String {
        // Removes the server public key together with both DATs, so none of the three survives a
        // device key change.
        datPrefs.removeServerPublicKey()
        datPrefs.removeEDAT()
        datPrefs.removeLDAT()
        return ""
    }

    /**
     * Clears the cached AKA Dat and returns an empty string.
     */
    private fun clearAKADatAndReturnEmpty(): String {
        datPrefs.removeAKADAT()
        return ""
    }

    /**
     * Environment.valueOf throws IllegalArgumentException when the string is not an enum
     * constant's name, so construction fails for such an environment.
     */
    private val newDatAgent: DatAgent = DatAgent(clientId, Environment.valueOf(environment), transId)

    /**
     * Preferences are scoped by environment and clientId. The getCachedDat helpers above only run
     * after construction, so this is initialized before they read it.
     */
    private val datPrefs =
        DATPreferences.getInstance(environment, clientId)

    override fun getTransID(): String {
        return transId
    }

    override fun disconnect() {
        // Nothing to release.
    }

    /**
     * Returns 3 when an AKA Dat is cached, 1 when an LDat is cached, otherwise 0.
     */
    @Throws(ASDKException::class)
    override fun getDatType(): Int {
        // AKA is checked first, so 3 wins even when an LDat is also cached. The reads can clear
        // caches as a side effect. If the RSA key changed, the AKA read clears the AKA Dat, then
        // the LDat read clears LDat and EDat, giving 0.
        return when {
            getCachedDat(DATType.AKADat).isNotEmpty() -> 3
            getCachedDat(DATType.LDat).isNotEmpty()  -> 1
            else -> 0
        }
    }

    /**
     * Returns the cached AKA Dat, or the cached LDat when there is no AKA Dat.
     * Returns an empty string when neither is available.
     */
    @Throws(ASDKException::class)
    override fun getCurrentDat(): String {
        // Each read may clear stale caches before falling back, in the same order as getDatType.
        val akaDat = getCachedDat(DATType.AKADat)
        val ldat = if (akaDat.isEmpty()) {
            getCachedDat(DATType.LDat)
        } else{ akaDat }
        return ldat
    }


    override fun getDatToken(): AsdkOperation<DatResponse> {
        return AsdkOperation.create<DatResponse> {
            // The scope is not tied to a lifecycle and the Job is not kept, so nothing here
            // cancels the fetch. This method uses Dispatchers.Default, while the other fetch
            // methods use IO.
            CoroutineScope(Dispatchers.Default).launch {
                val token = newDatAgent.getEDat()
                it.onNext(DatResponse(token.datToken, token.asdkException))
            }
        }
    }

    /**
     * Delegates to getDat, so both methods fetch through the same agent call.
     */
    override fun getDatForASDK(): AsdkOperation<DatResponse> {
        return getDat()
    }

    @Keep
    override fun getDat(): AsdkOperation<DatResponse> {
        return AsdkOperation.create<DatResponse> {
            CoroutineScope(Dispatchers.IO).launch {
                // The token's failure is delivered as data through onNext rather than as an error
                // signal.
                val token = newDatAgent.getDat()
                it.onNext(DatResponse(token.datToken, token.asdkException))
            }
        }
    }

    /**
     * Maps the code with getNewDatType, so any value other than 1 reads the AKA Dat.
     */
    @Throws(ASDKException::class)
    override fun getCurrentDat(desiredDatType: Int): String {
        val datType = getNewDatType(desiredDatType)
        return getCachedDat(datType)
    }

    override fun getCurrentEnrichedDat(): String {
        return getCachedDat(DATType.EDat)
    }

    override fun fetchAkaDatForNetworkAuth(
        clientId: String?,
        trGenerationRequired: Boolean?,
        oauthParams: HashMap<String, String>
    ): AsdkOperation<DatResponse> {
        // The !! operators throw NullPointerException if either argument is null, before any fetch
        // starts.
        return fetchAkaDatForNetworkAuthChecked(clientId!!, trGenerationRequired!!, oauthParams)
    }

    override fun getAkaDat(): AsdkOperation<DatResponse> {
        return AsdkOperation.create<DatResponse> {
            CoroutineScope(Dispatchers.IO).launch {
                // Uses this instance's agent, bound to the clientId given at construction.
                val token = newDatAgent.getAKADat()
                it.onNext(DatResponse(token.datToken, token.asdkException))
            }
        }
    }

    override fun getCurrentAka(): String {
        return getCachedDat(DATType.AKADat)
    }

    override fun getCurrentLDat(): String {
        return getCachedDat(DATType.LDat)
    }

    override fun getEnrichedDat(): AsdkOperation<DatResponse> {
        return AsdkOperation.create<DatResponse> {
            CoroutineScope(Dispatchers.IO).launch {
                val token = newDatAgent.getEDat()
                it.onNext(DatResponse(token.datToken, token.asdkException))
            }
        }
    }

    override fun getLDat(): AsdkOperation<DatResponse> {
        return AsdkOperation.create<DatResponse> {
            CoroutineScope(Dispatchers.IO).launch {
                val token = newDatAgent.getLDat()
                it.onNext(DatResponse(token.datToken, token.asdkException))
            }
        }
    }

    override fun clearDat(context: Context?) {
        // Blocks the calling thread until every DAT has been cleared.
        runBlocking {
            newDatAgent.clearAllDats()
        }
    }

    override fun getNetworkAuthenticationToken(networkAuthRequestConfig: NetworkAuthRequestConfig): Flow<Result<NetworkAuthToken?>> {
        // The flow is cold: nothing is requested until it is collected, and then the work runs on
        // IO because of flowOn.
        return flow {
            // Builds a fresh config from the caller's fields before handing it to the agent.
            val config = NetworkAuthRequestConfig(
                networkAuthRequestConfig.clientId,
                networkAuthRequestConfig.oauthParams,
                networkAuthRequestConfig.useCurrentDat,
                networkAuthRequestConfig.fcmId)
            val authToken = newDatAgent.getNetworkAuthenticationToken(config)
            // When the agent returns no token, the flow emits one ExceptionError with the agent's
            // exception, or a TMO_UNKNOWN_ERROR exception if there is none. Exactly one item is
            // emitted either way.
            authToken.networkAuthToken?.let {networkAuthToken ->
                val networkAuthTokenModel = NetworkAuthToken(
                    networkAuthToken.token,
                    networkAuthToken.tokenType,
                    networkAuthToken.tokenTtl,
                    networkAuthToken.userId,
                    networkAuthToken.tmobileId,
                    networkAuthToken.idTokens)
                emit(Result.Success(networkAuthTokenModel))
            } ?: emit (Result.ExceptionError(
                authToken.asdkException ?: ASDKException(ExceptionCode.
                TMO_UNKNOWN_ERROR.errorDescription)
            ))
        }.flowOn(Dispatchers.IO)
    }

    fun fetchAkaDatForNetworkAuthChecked(clientId: String, oauthParamsRequired: Boolean, oAuthParams: HashMap<String, String>): AsdkOperation<DatResponse> {
        // When true, this goes to getAkaDat on the singleton's agent, so the clientId argument is
        // used only in the other branch.
        if(oauthParamsRequired){
            return getAkaDat()
        }
        // Uses a separate agent bound to the given client id.
        val datAgent = DatAgent(clientId, Environment.valueOf(environment), transId)
        return AsdkOperation.create<DatResponse> {
            CoroutineScope(Dispatchers.IO).launch {
                val token = datAgent.getAKADat(true)
                it.onNext(DatResponse(token.datToken, token.asdkException))
            }
        }
    }

    @Throws(ASDKException::class)
    private fun hasDeviceAnyPublicKeyChanged(): Boolean {
        // Short-circuits: when the DH key changed, the RSA encoding is not computed.
        return hasDeviceDHPublicKeyChanged() || hasDeviceRSAPublicKeyChanged()
    }

    /**
     * Check if the device DH public key differs from the stored one.
     */
    @Throws(ASDKException::class)
    private fun hasDeviceDHPublicKeyChanged(): Boolean {
        // If nothing is stored, readString returns the null default, so any non-null encoding
        // counts as changed.
        val encodeDHKeyPair = DHKeyPairHelper.encodeDHPublicKey("NODE_JS_COMPATIBLE")
        return encodeDHKeyPair != datPrefs.readString("com.valsaro.datsdk_device_pub_key_dh", null)
    }

    /**
     * Check if the RSA public keys changes.
     */
    @Throws(ASDKException::class)
    private fun hasDeviceRSAPublicKeyChanged(): Boolean {
        // Same comparison as for DH: if no RSA key is stored, any non-null current encoding counts
        // as changed and the cached AKA Dat is cleared.
        return RsaKeyPairHelper.encodedRSAPublicKey !=
                datPrefs.readString("com.valsaro.datsdk_device_pub_key_rsa", null)
    }
}

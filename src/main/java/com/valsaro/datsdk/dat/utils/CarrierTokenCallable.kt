/*
 * Obtains a carrier token for the active SIM of an allowed carrier through a two-round EAP-AKA
 * exchange with an authentication server. The first request carries the encrypted device id and
 * the IMSI-based EAP identity and must come back with a challenge. The SIM in the chosen slot is
 * then asked, through IccSession, to authenticate the challenge's RAND. Keys are derived from the
 * returned CK and IK, the server MAC is checked, and a response is built. A second request on the
 * same AkaTokenClient carries that response and the first request's message id, and its reply
 * supplies the app token.
 */
package com.valsaro.datsdk.dat.utils

import android.content.Context
import android.text.TextUtils
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.datsdk.helperlib.sit.CarrierTokenInfo
import com.valsaro.datsdk.helperlib.sit.eap.EapAkaCommon
import com.valsaro.datsdk.helperlib.sit.http.AkaTokenRequestWith3GppAuth
import com.valsaro.datsdk.helperlib.sit.http.AkaTokenResponseWith3GppAuth
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.networkhandler.operations.NetworkCallable
import sitauth.AkaChallenge
import sitauth.AkaTokenClient
import sitauth.AllowedCarriersHelper
import sitauth.EapResponseBuilder
import sitauth.HexFormatter
import sitauth.IccSession
import sitauth.ImsiEapBuilder
import sitauth.ManagedAccountBase

/**
 * allowedCarriers is handed to AllowedCarriersHelper to choose the SIM, and environment selects
 * the "SitSes" config that gives the server URL; context defaults to the one from
 * AsdkContextProvider.
 */
internal class CarrierTokenCallable (
    private val environment: String,
    private val allowedCarriers: List<String>,
    private val context: Context = AsdkContextProvider.getContext(),
    private val clientId: String
) : NetworkCallable<CarrierTokenInfo>() {

    private val failedServerMsg = "Failed to get a successful response from the server."
    /**
     * Set only when a server reply fails a check in either round; call() never clears it, so a
     * value from an earlier failed call on the same instance can remain.
     */
    var failedServerResponse : String? = null

    /**
     * Returns null when no active SIM belongs to an allowed carrier, and also for any Exception
     * raised inside the try, since the catch at the bottom logs it and returns null.
     */
    override fun call(): CarrierTokenInfo? {
        // Runs before the try, so an exception here is not turned into null by this method's
        // catch.
        val deviceIdEncrypted = DeviceUtils.getDeviceIdEncrypted(context)
        try {
            val carrierAllowed =
                AllowedCarriersHelper(allowedCarriers).findActiveSim() ?: run {
                    AsdkLog.e("No active sim found supported within allowed carriers")
                    return null
                }

            // Start time for the response-time log written just before returning.
            val timeStartLogs = TimeManagerRepo.getCurrentTime()
            val imsi: String = carrierAllowed.imsi
            // This EAP identity is sent in both requests and is also the identity input to the MK
            // derivation.
            val imsiEap = ImsiEapBuilder.getImsiEap(imsi)

            val sitAkaAuth = ManagedAccountBase(EnvironmentSdkImpl.getEnvironmentConfig(environment, "SitSes"))
            val authClient = AkaTokenClient(sitAkaAuth.url)
            AsdkLog.d("Req: Url: ${sitAkaAuth.url}")
            val clientRequest =
                AkaTokenRequestWith3GppAuth(
                    deviceIdEncrypted,
                    imsiEap,
                    null
                )
            // Kept so the second request can carry it, tying the two rounds together.
            val prevMessageId = clientRequest.messageId
            // Tells the shared client which round is being sent; it is set to false before the
            // second round.
            authClient.isFirstCall = true
            val initialCallResponse = authClient.execute(clientRequest) as AkaTokenResponseWith3GppAuth
            // The HTTP status is stored on the token info before the reply is checked, so it is
            // recorded even when the round then fails.
            carrierAllowed.setHttpStatusCodeReq(authClient.httpStatusCode)

            // The first round must end with the UE being challenged; otherwise a round-1 summary
            // is stored and the call fails.
            if (!initialCallResponse.isUeChallengedForAka) {
                AsdkLog.d(failedServerMsg)
                failedServerResponse = getErrorMessage(1, initialCallResponse)
                throw ExceptionHandler.getInstance().getCustomException(
                    message = failedServerMsg
                )
            } else if (!initialCallResponse.matchesRequest(clientRequest)) {
                // A reply that does not match the request it answers is rejected with "wrong
                // message id".
                failedServerResponse = getErrorMessage(1, initialCallResponse)
                throw ExceptionHandler.getInstance().getCustomException(
                    message = "wrong message id"
                )
            }

            //SIT - CHALLENGE CALL FLOW
            var challengeResponse: String? = null
            val akaChallenge: String? =
                initialCallResponse.x3GppAuthenticationResponse.akaChallenge
            // When the server sent no challenge string, challengeResponse stays null and the call
            // ends in "Aka failure".
            if (akaChallenge != null) {
                // Opens a session on the SIM slot of the carrier chosen above.
                val iccSession = IccSession(context, carrierAllowed.slotIndex)
                if (iccSession.isAvailable()) {
                    val challenge = AkaChallenge.parse(akaChallenge)
                    if (challenge != null) {
                        val result = try {
                            // A SecurityException from the SIM is wrapped as a system exception,
                            // which still ends in the outer catch.
                            iccSession.authenticate(challenge.getRand())
                        } catch (e: SecurityException) {
                            throw ExceptionHandler.getInstance()
                                .getSystemException(e, e.message)
                        }
                        if (result != null) {
                            // Only a successful result sets challengeResponse. A sync failure
                            // throws "Aka retry", and a null result or any other outcome falls
                            // through to "Aka failure".
                            if (result.isSuccess()) {
                                // The four buffers are 16, 16, 64 and 64 bytes long and are filled
                                // in place by deriveKeys below.
                                val K_encr = ByteArray(16)
                                val K_aut = ByteArray(16)
                                val K_re = ByteArray(64)
                                val MSK = ByteArray(64)

                                // Derive MK
                                val mk = EapAkaCommon.deriveMk(imsiEap.toByteArray(Charsets.UTF_8), result.getCk(), result.getIk())

                                // Derive keys: K_encr, K_aut, K_re, MSK
                                EapAkaCommon.deriveKeys(mk, K_encr, K_aut, K_re, MSK)

                                // The server MAC is checked with K_aut over the challenge text as
                                // UTF-8 bytes, and a mismatch aborts before any response is built.
                                val akaChallengeBytes = akaChallenge.toByteArray(Charsets.UTF_8)
                                val isServerMacValid =
                                    EapAkaCommon.verifyMac(K_aut, akaChallengeBytes, challenge.getMac().toByteArray(Charsets.UTF_8))
                                AsdkLog.d("isServerMacValid: $isServerMacValid")
                                if (!isServerMacValid) {
                                    throw ExceptionHandler.getInstance().getCustomException(
                                        message = "Invalid server MAC"
                                    )
                                }

                                // The client MAC is keyed with K_aut over the SIM identity and the
                                // challenge's AUTN, and these same three values go into the EAP
                                // response.
                                val mac = EapAkaCommon.eapCreateMac(K_aut, result.getIdentity(), challenge.getAutn())
                                AsdkLog.d("MAC (hex): ${HexFormatter.toHex(mac)}")
                                AsdkLog.d("Creating the EAP response...")

                                challengeResponse = EapResponseBuilder.build(
                                    result.getIdentity(),
                                    mac,
                                    challenge.getAutn()
                                )
                            } else if (result.isSyncFailure()) {
                                throw ExceptionHandler.getInstance().getCustomException(
                                    message = "Aka retry"
                                )
                            }
                        }
                    }
                } else {
                    throw ExceptionHandler.getInstance().getCustomException(
                        message = "Icc failure"
                    )
                }
            }
            AsdkLog.d("iccChallengeResponse: $challengeResponse")
            // It is null here if there was no challenge, the challenge did not parse, the SIM gave
            // no result, or the result was neither success nor sync failure.
            if (challengeResponse == null) {
                throw ExceptionHandler.getInstance().getCustomException(message = "Aka failure")
            } else {
                // Unlike the first request, this one carries the challenge response and the first
                // round's message id.
                val clientRequestFinal =
                    AkaTokenRequestWith3GppAuth(
                        deviceIdEncrypted,
                        imsiEap,
                        challengeResponse,
                        prevMessageId
                    )

                AsdkLog.d("prev messageId: " + prevMessageId +
                        " current messageId: " + clientRequestFinal.x3GppAuthenticationRequest.messageId)

                authClient.isFirstCall = false
                val finalCallResponse =
                    authClient.execute(clientRequestFinal) as AkaTokenResponseWith3GppAuth
                // Stored separately from the first round's status.
                carrierAllowed.setHttpStatusCodeChallenge(authClient.httpStatusCode)

                // The second round must return a valid AKA token; otherwise a round-2 summary is
                // stored and the call fails.
                if (!finalCallResponse.hasValidAkaToken()) {
                    AsdkLog.d(failedServerMsg)
                    failedServerResponse = getErrorMessage(2, finalCallResponse)
                    throw ExceptionHandler.getInstance().getCustomException(
                        message = failedServerMsg
                    )
                } else if (!finalCallResponse.matchesRequest(clientRequestFinal)) {
                    failedServerResponse = getErrorMessage(2, finalCallResponse)
                    // A reply that does not match the second request fails with no message text.
                    throw ExceptionHandler.getInstance().getCustomException()
                } else {
                    // This is the only place the carrier token is set, and the object returned is
                    // the same one that findActiveSim gave.
                    carrierAllowed.carrierToken = finalCallResponse.x3GppAuthenticationResponse.appToken
                }
                AsdkLog.d("NetworkCallable.printNetworkCall : CarrierTokenInfo with carrier token : $carrierAllowed")
                AsdkLog.d("NetworkCallable.printNetworkCall : CarrierToken Res Time: ${TimeManagerRepo.getCurrentTime() - timeStartLogs}ms")

                return carrierAllowed
            }
        } catch (e: Exception) {
            // Every failure path above ends here, whether it is a server check, the MAC, the SIM
            // or the network.
            AsdkLog.e(e)
            return null
        }
    }

    /**
     * Builds a one-line summary wrapped in braces. For round 1 with message id m1, response code
     * 401 and an empty challenge, it gives "{message-id:m1 response-code:401 aka-challenge is null
     * in first call}". TextUtils.isEmpty treats null and "" alike.
     */
    private fun getErrorMessage(callNumber: Int, finalCallResponse: AkaTokenResponseWith3GppAuth): String {
        val authResponse = finalCallResponse.x3GppAuthenticationResponse
        // Without an authentication response, no ids or codes can be reported, so fixed text is
        // returned.
        if (authResponse == null) {
            return "{x3GppAuthenticationResponse is null}"
        }

        // callNumber 1 selects the first-call wording, and any other value selects the second-call
        // wording.
        val errorMessage =
            "message-id:" +
                    authResponse.messageId +
                    " response-code:" +
                    authResponse.responseCode +
                    if (callNumber == 1)
                        " " +
                                (if (TextUtils.isEmpty(authResponse.akaChallenge))
                                    "aka-challenge is null"
                                else "aka-challenge not null") +
                                " in first call"
                    else
                        " " +
                                (if (TextUtils.isEmpty(authResponse.akaChallenge))
                                    "aka-token is null"
                                else "aka-token is not null") +
                                " " +
                                (if (TextUtils.isEmpty(authResponse.akaChallenge))
                                    "app-token is null"
                                else "app-token is not null") +
                                " in second call"

        return "{$errorMessage}"
    }
}

/*
 * Backs the push sign-in confirmation screen. The init block fills the shared DAT parameters and
 * creates a DAT agent. validatePushRequest fetches a DAT token, has the controller validate the
 * correlation id, stores the response, and passes it to handlePushResponse. handlePushResponse
 * either posts a "denied" result or a relative "created ago" timestamp. scheduleExpiry reads the
 * stored response, so it only acts after a successful validation, and posts "expired" at the
 * expiry time. Outcomes travel through resultState as (outcome, status) pairs.
 */
package com.valsaro.pushhandlersdk.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.Pair
import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import auth.PushAuthController
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.datsdk.DatSdkAgentImpl
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl
import com.valsaro.pushhandlersdk.model.Location
import com.valsaro.pushhandlersdk.model.PushRequestResponse
import com.valsaro.datsdk.dat.model.DatResponse
import com.valsaro.remmodule.GenerateRemReport
import com.valsaro.remmodule.PrimaryAppParams
import com.velledex.cacheengine.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

class PushBioConfirmationViewModel(internal val activity: Activity,
                                   internal val controller: PushAuthController,
                                   private val datParams: MutableMap<String, String>,
                                   private val pushRequesterType: String) : ViewModel() {

    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private var datSdkAgent: DatSdkAgentImpl? = null
    private val statusLiveData = MutableLiveData<String>()
    private val inProgressLiveData = MutableLiveData<Boolean>(false)
    private val responseLiveData = MutableLiveData<PushRequestResponse>()
    private val pendingLiveData = MutableLiveData<Location>()
    private val resultStateLiveData = MutableLiveData<Pair<String, String>>()
    private val timestampLiveData = MutableLiveData<String>()
    private val paramsBuilder: PrimaryAppParams.Builder = PrimaryAppParams.Builder()
    val status: MutableLiveData<String> = statusLiveData
    val responseHolder: MutableLiveData<PushRequestResponse> = responseLiveData
    val inProgress: MutableLiveData<Boolean> = inProgressLiveData
    val pending: MutableLiveData<Location> = pendingLiveData
    val resultState: MutableLiveData<Pair<String, String>> = resultStateLiveData
    val timestamp: MutableLiveData<String> = timestampLiveData

    /**
     * Does nothing when no response is stored. Example: if expiresIn is 90 s after the current
     * network time, "expired" posts after 90000 ms; if expiresIn is already past, the delay is 0.
     */
    fun scheduleExpiry() {
       responseLiveData.value?.let {
            val handler = Handler(Looper.getMainLooper())
            // Posts an "expired" result on the main looper unless an outcome has already been
            // posted.
            val runnable = Runnable {
                // The timer posts only while resultState is still empty, so an earlier denied or
                // failure outcome is not overwritten.
                if (resultStateLiveData.value == null) {
                    resultStateLiveData.setValue(Pair(
                            first = "expired",
                            second = "status"))
                }
            }

            // Locale.US keeps English day and month names, and the GMT zone matches the zone of
            // the server's date strings.
            val expiresInSdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            expiresInSdf.timeZone = TimeZone.getTimeZone("GMT")
            // The network or cached time is used rather than the raw device clock, so a skewed
            // device clock does not shift the expiry.
            val currentTime =  NetworkTime.getInstance().getSystemOrCachedTime()
            val expires = expiresInSdf.parse(it.expiresIn)
            val delayMiliSec = expires.time - currentTime
            handler.postDelayed(runnable, if(delayMiliSec > 0) delayMiliSec else 0)
        }
    }

    /**
     * Uses the same precedence as the page names: "2FA" before "1FA", and Care otherwise.
     */
    fun getConfirmSignInKey() : String {
        var receivedPageName = ""
        when {
            pushRequesterType.contains("2FA") -> {
                receivedPageName = "BioPushConfirmSignIn2FA"
            }
            pushRequesterType.contains("1FA") -> {
                receivedPageName = "BioPushConfirmSignIn1FA"
            }
            else -> {
                receivedPageName = "BioPushConfirmSignInCare"
            }
        }
        return receivedPageName
    }

    init {
        // add transaction id if not part of the params
        if (!datParams.containsKey("trans_id")) {
            val transId = UUID.randomUUID().toString()
            datParams["trans_id"] = transId
        }

        if (!datParams.containsKey("environment")) {
            datParams["environment"] = Environment.PROD.name
        }

        // Publishes the same map globally, and validatePushRequest reads it back as authparams.
        RunTimeVariables.getInstance().oauthParams = datParams

        try {
            // On failure the agent stays null, and validatePushRequest then reports a failure.
            datSdkAgent = createDatAgent()
        } catch (e: Exception) {
            AsdkLog.e(e)
        }
    }

    fun validatePushRequest(correlationID : String?) {
        inProgressLiveData.setValue(true)
        // The controller must be a PushAuthControllerImpl, because the cast throws otherwise.
        paramsBuilder
                .flow("bio_push")
                .authparams(RunTimeVariables.getInstance().oauthParams)
                .flowcomponent("login")
                .ssottlremaining((controller as PushAuthControllerImpl).getSsoSessionTTL())
                .transid(RunTimeVariables.getInstance().transId)
        // The REM report flow starts before the request is sent, using the parameters just
        // configured.
        GenerateRemReport.startNewRemReportFlow(activity, "bio_push", paramsBuilder.build())
        try {
            // If the DAT agent is null, nothing is sent and a failure is reported.
            datSdkAgent?.let { datSdkAgent ->
                disposables.add(datSdkAgent.getDatForASDK()
                        .take(1)
                        .map { (it as DatResponse).datToken }
                        .flatMap { authCode ->
                            controller.validatePushRequestId(authCode as String?, correlationID)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ value ->
                            val response = value as PushRequestResponse
                            // The response is stored before handlePushResponse runs, so
                            // scheduleExpiry can read it afterwards.
                            responseLiveData.setValue(response)
                            inProgressLiveData.setValue(false)
                            handlePushResponse(response)
                        }, { error ->
                            inProgressLiveData.setValue(false)
                            // Any error in the token or validation chain collapses to ("failure",
                            // "failure").
                            resultStateLiveData.setValue(Pair(
                                    first = "failure",
                                    second = "failure"))
                        }))
            } ?: run {
                inProgressLiveData.setValue(false)
                resultStateLiveData.setValue(Pair(
                        first = "failure",
                        second = "failure"))
            }
        } catch (e: ASDKException) {
            // Catches an ASDKException thrown while the chain is being set up, and reports the
            // same failure pair.
            AsdkLog.e(e)
            inProgressLiveData.setValue(false)
            resultStateLiveData.setValue(Pair(
                    first = "failure",
                    second = "failure"))
        }
    }

    // Denies an expired or failed request, otherwise shows how long ago it was created
    fun handlePushResponse(response: PushRequestResponse) {
        // The status comparison ignores case. A null status does not match, so only isExpired can
        // deny that response.
        if (response.isExpired || (response.status.equals("failure", true))) {
            resultStateLiveData.setValue(Pair(
                    first = "denied",
                    second = response.status))
        } else {
            response.createdAt?.let {
                val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("GMT")
                }
                var date: Date = format.parse(it)
                // Whole minutes since the epoch, rounded down.
                var minutes = TimeUnit.MILLISECONDS.toMinutes(date.time)

                // The GMT zone does not affect cal.time.time, which is the same epoch millis as
                // the network time.
                val cal = Calendar.getInstance().apply {
                    timeZone = TimeZone.getTimeZone("GMT")
                }
                val systemOrCachedTime = NetworkTime.getInstance().getSystemOrCachedTime()
                cal.setTimeInMillis(systemOrCachedTime)
                // Adding one minute makes diff equal to nowMinutes − createdMinutes − 1. Example:
                // created at 10:00:10 and now 10:05:30 gives 5 − 1 = 4, which shows the
                // n-minutes-ago text with 4. A diff of 1 or less, including negative values, shows
                // "just now", and over 30 shows the over-30 text.
                minutes += 1
                val diff = TimeUnit.MILLISECONDS.toMinutes(cal.time.time) - minutes
                timestampLiveData.setValue(when {
                    diff in 2L..30L -> activity.resources.getString(R.string.timestamp_n_m_ago, diff)

                    diff > 30 -> activity.resources.getString(R.string.timestamp_over_30m)

                    else -> activity.resources.getString(R.string.timestamp_just_now)
                })
            }
        }
    }

    private fun createDatAgent(): DatSdkAgentImpl? {
        try {
            // environment and trans_id are always filled by init. A missing client_id makes `!!`
            // throw a NullPointerException, which is not an ASDKException, so init's catch handles
            // it.
            return DatSdkAgentImpl.getInstance(
                    datParams["environment"]!!,
                    datParams["client_id"]!!,
                    datParams["trans_id"]!!)
        } catch (e: ASDKException) {
            AsdkLog.e(e)
        }
        return null
    }

    override fun onCleared() {
        // Disposes the validation subscription if it is still running.
        disposables.clear()
        super.onCleared()
    }
}

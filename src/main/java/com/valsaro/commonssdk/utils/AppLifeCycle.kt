package com.valsaro.commonssdk.utils

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.pr.analyticssdk.sdk.activationid.ActivationId
import com.valsaro.pr.analyticssdk.sdk.activationid.TraceId
import com.valsaro.pr.analyticssdk.sdk.event.TmoAnalyticsSdk
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.pr.analyticssdk.utils.AnalyticsPrefs
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk
import com.valsaro.pr.connectionsdk.sdk.CreateEndEventCallable
import com.valsaro.pr.connectionsdk.sdk.CreateStartEventCallable

import java.util.UUID

/**
 * Observes the process lifecycle, so ON_START and ON_STOP fire once for the whole app rather than
 * per activity.
 */
class AppLifeCycle : LifecycleEventObserver {
    private var sessionId: UUID? = null
    //Flag to track the very first launch before we generate a new session uuid
    private var firstLaunchPending = false
    private var foregroundStartMillis: Long = 0
    private val instanceUuid: UUID = UUID.randomUUID()
    /**
     * Runs in order: trace id, launch id, prefs and activation id must be set before the analytics
     * SDK initializes and the observer is added.
     */
    fun initializeAnalyticsSDK() {
        //Generate a trace id for tracking the app
        val context = AsdkContextProvider.getContext()

        val traceId = UUID.randomUUID()
        TraceId.getInstance().traceId = traceId
        ConnectionSdk.setLaunchId(traceId.toString())
        AnalyticsPrefs.init(context)

        ActivationId.getInstance().activationUuid = traceId

        TmoAnalyticsSdk.initialize(context)
        // Without this flag the observer is never registered, and no foreground or background
        // events are sent.
        if (RunTimeVariables.getInstance().isLifeCycleEventsEnabled) ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * The duration is current time minus foregroundStartMillis, using the same clock that set it
     * in onEnterForeground.
     */
    fun onEnterBackground() {
        TmoAnalytics.foregroundStopEvent(instanceUuid).componentId(AppLifeCycle::class.java.name)
            .build()
        CreateEndEventCallable(
            AppLifeCycle::class.java.canonicalName,
            1200,
            sessionId.toString(),
            TimeManagerRepo.getCurrentTime() - foregroundStartMillis
        ).call()
    }

    /**
     * Every ON_START gets a new session id; only the launch after ON_CREATE keeps the activation
     * id set there.
     */
    fun onEnterForeground() {
        //save the app launch time
        AnalyticsPrefs.saveLastLaunchTime()
        //Generate new session id at every foreground start event
        sessionId = UUID.randomUUID()
        if (firstLaunchPending) {
            TmoAnalytics.foregroundStartEvent(instanceUuid, firstLaunchPending)
                .componentId(AppLifeCycle::class.java.name).build()
            firstLaunchPending = false
        } else {
            // Later foreground starts replace the activation id with the session id.
            ActivationId.getInstance().activationUuid = sessionId!!
            TmoAnalytics.foregroundStartEvent(instanceUuid, firstLaunchPending)
                .componentId(AppLifeCycle::class.java.name)
                .build()
        }


        // A stored first launch time is read once and then reset, so only the first foreground
        // after install uses it as the start time.
        val firstTime = retrieveFirstTimeInMills()
        if (firstTime == 0L) {
            val updateSession = sessionId
            CreateStartEventCallable(AppLifeCycle::class.java.canonicalName, updateSession.toString()).call()
            foregroundStartMillis = TimeManagerRepo.getCurrentTime()

        } else
            foregroundStartMillis = firstTime

    }

    /**
     * ON_CREATE arrives once per process before the first ON_START, which is what makes
     * firstLaunchPending mark the first foreground.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                TraceId.getInstance().traceId = UUID.randomUUID()
                //Generate an activation id for tracking the screen
                ActivationId.getInstance().activationUuid = UUID.randomUUID()
                //Save the very first launch time when app is installed
                if (AnalyticsPrefs.getFirstLaunchTime() == 0L)
                    AnalyticsPrefs.saveFirstLaunchTime()

                //Set flag to track the very first launch as foreground start
                firstLaunchPending = true
            }
            Lifecycle.Event.ON_START /* app comes to fore */ -> onEnterForeground()
            Lifecycle.Event.ON_STOP /* app goes in background.*/ -> onEnterBackground()
            else -> {}
        }
    }
    //Reset to Zero after we read the first_launch_time
    fun retrieveFirstTimeInMills(): Long {
        val contentUser = AsdkContextProvider.getContext().getSharedPreferences("ANALYTICS_LAUNCH", Context.MODE_PRIVATE)
        val firstTime = contentUser.getLong("first_launch_time",0L)
        contentUser.edit().putLong("first_launch_time",0L).apply()
        return firstTime
    }

    companion object
}

/*
 * Builds a single reporting record for an SDK flow and serializes it to JSON. Constructor defaults
 * read biometric and runtime state. The first init block completes the caller's auth parameter
 * map, property initializers snapshot device, network and runtime values, and the second init
 * block starts a background time lookup for transStartTime. Callers then attach SessionActionData
 * through addAction or prepareRemReport. createReport asks every attached action to prepare itself
 * before JsonUtils turns the whole object into a string.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep
import com.valsaro.commonssdk.CommonConstants
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.ntp.NetworkUtils
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import com.valsaro.commonssdk.utils.AsdkDateUtils
import com.valsaro.commonssdk.utils.BasUtils
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import support.TransStartTimeCollector
import java.util.Locale
import java.util.UUID

/**
 * Keep stops code shrinking from removing or renaming this class, so its property names stay as
 * declared.
 */
@Keep
data class RemReport(
    val flow: String,
    val flowComponent: String,
    var ssoTtlRemaining: String? = null,
    var loginId: String? = null,
    var status: String = "success",
    val authParams: MutableMap<String, String>,
    var systemMessage: String? = null,
    var userMessage: String? = null,
    val isDeviceBioEnrolled: String = BasUtils.isBioEnrolled().toString(),
    val isDeviceBioRegistered: String = RunTimeVariables.getInstance().isBioRegistered.toString(),
    val biometryType: String = BasUtils.getBioMetricType().lowercase(Locale.ROOT),
    var failureReason: String? = null,
    val initiatingAction: String? = null,
    var errorCode: String? = null,
    var errorDescription: String? = null,
    val uuid: String? = null,
    var responseSelection: String? = null
) {

    var sdkName: String?= null
        private set
    /**
     * Stays null until setTransEndTime runs, either directly or through prepareRemReport.
     */
    private var transEndTime: String? =null

    init {

        // The runtime OAuth params are merged only when the caller's map was empty. A non-empty
        // loginId is then written as login_hint.
        // This mutates the caller's map in place, so the caller sees the added entries.
        if (authParams.isEmpty()) {
            authParams.putAll(RunTimeVariables.getInstance().oauthParams)
        }
        if (!loginId.isNullOrEmpty()) {
            authParams[LOGIN_HINT] = loginId.toString()
        }
        // Runs after the merge and login_hint steps, so a client_id already in the caller's map or
        // in oauthParams is never overwritten.
        if (!authParams.containsKey("client_id")) {
            authParams["client_id"] = RunTimeVariables.getInstance().clientId
        }
    }

    var newRemReport: String = "KotlinRemReport"
    /**
     * Both flags are read once at construction and do not follow later settings changes.
     */
    val autoTimeSettingsDisabled = NetworkTime.getInstance().isAutoTimeSettingsDisabled()
    val autoTimeZoneSettingsDisabled =
        NetworkTime.getInstance().isAutoTimeZoneSettingsDisabled()
    val sessionActions: MutableList<SessionActionData> = ArrayList()
    private val networkType = NetworkUtils.remReportNetworkType

    private val appVersion: String = DeviceUtils.getAppVersion()

    private val componentName = "sdk"
    private val deviceModel = CommonConstants.DEVICE_MODEL_DEFAULT
    private val deviceOSVersion = CommonConstants.DEVICE_OS_VERSION_DEFAULT
    private val platform = "android"
    private val sdkVersion: String = RunTimeVariables.getInstance().sdkVersion
    private val transId: String = RunTimeVariables.getInstance().transId
    private val appName: String = DeviceUtils.getAppName()
    private var microServiceEnv: String = RunTimeVariables.getInstance().environment.lowercase(Locale.ROOT)

    /**
     * Each report instance gets its own random identifier.
     */
    private val sdkId = UUID.randomUUID().toString()
    /**
     * The first init block has already put client_id into authParams, so this copies that entry.
     */
    private val clientId =
        authParams["client_id"] ?: RunTimeVariables.getInstance().clientId

    @JvmField
    var transStartTime: String? = AsdkDateUtils.formatTimeStamp(TimeManagerRepo.getCurrentTime())
    private val isDeviceBioCapable = BasUtils.isBioCapabale().toString()
    private val isPushNotificationsEnabled = DeviceUtils.isPushNotificationEnabled().toString()
    private val keepMeLoggedIn = RunTimeVariables.getInstance().isKeepMeLogin.toString()

    init {
        // Runs after all property initializers above, including transStartTime.
        setTransStartTime()
    }

    /**
     * Runs before each serialization, so every attached action is prepared again each time a
     * report string is produced.
     */
    private fun prepareReport() {
        for (sessionActionData in sessionActions) {
            sessionActionData.prepareReport()
        }
    }

    // Collects the system or network time in the background to update transStartTime.
    private fun setTransStartTime() {
        // The new scope is not tied to any lifecycle. A report serialized before collection
        // finishes still carries the initial stamp.
        CoroutineScope(Dispatchers.IO).launch {
            NetworkTime.getInstance().getSystemOrNetworkTime().collect(TransStartTimeCollector(this@RemReport))
        }
    }

    /**
     * Copies only the outcome fields from the action. Error codes and descriptions are left as
     * they were.
     */
    private fun updateRemWithFinalSessionAction(sessionActionData: SessionActionData) {
        systemMessage = sessionActionData.systemMessage
        userMessage = sessionActionData.userMessage
        status = sessionActionData.status
        failureReason = sessionActionData.failureReason
    }

    fun addAction(action: SessionActionData) {
        sessionActions.add(action)
    }

    fun createReport(): String {
        prepareReport()
        return JsonUtils.toJsonString(this)
    }


    /**
     * Actions are appended after any already added. Only the list's first element sets the
     * outcome, and an empty list leaves status as "success". The end time is stamped either way.
     */
    fun prepareRemReport(actionsList:List<SessionActionData>) {
        sessionActions.addAll(actionsList)
        val firstSessionAction = actionsList.firstOrNull()
        if (firstSessionAction != null) {
            updateRemWithFinalSessionAction(firstSessionAction)
        }
        setTransEndTime(NetworkTime.getInstance().getSystemOrCachedTime())
    }

    fun setTransEndTime(mills: Long) {
        this.transEndTime = AsdkDateUtils.formatTimeStamp(mills)
    }


    /**
     * Logging or string templates therefore trigger full preparation and JSON serialization too.
     */
    override fun toString(): String {
        return createReport()
    }


    companion object {
        /**
         * Key that the first init block writes a non-empty loginId under.
         */
        const val LOGIN_HINT = "login_hint"

    }

}

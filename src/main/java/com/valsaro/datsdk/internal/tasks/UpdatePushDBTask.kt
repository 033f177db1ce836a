/*
 * Reports this device's push-notification registration to a backend push endpoint, choosing
 * insert, update or delete by comparing current device and token values against what was stored
 * after the last successful call. runTask decodes the token and checkPushValues picks the
 * operation. updateDB builds the JSON body via buildRequest, posts it through UpdatePushHttp and
 * records the outcome with updateRemAction. The stored preference keys are the shared state:
 * fields snapshot them at construction, and updateStorage rewrites them only after a 200 response,
 * so a failed call leaves the next run to repeat the same choice.
 */
package com.valsaro.datsdk.internal.tasks

import android.os.Build

import androidx.annotation.Keep

import com.google.gson.JsonObject
import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.fcm.FCMTokenRepo
import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkUtils
import com.valsaro.commonssdk.prefs.ASDKEncryptedSharedPreferences
import com.valsaro.commonssdk.utils.BasUtils
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.datsdk.dat.model.JWT
import com.valsaro.datsdk.internal.updatepushinfo.UpdatePushHttp
import com.valsaro.environmentsdk.EnvironmentSdkImpl
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.popsigning.RsaKeyPairHelper
import com.valsaro.remreporting.RemTask

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.internal.trimSubstring

import models.AppInfo
import models.DeviceInfo
import models.GetDatTask
import models.NotificationInfo
import models.PushRequest
import com.valsaro.commonssdk.models.RunTimeData
import java.net.HttpURLConnection

@Keep
class UpdatePushDBTask(val runTimeData: RunTimeData, val datToken : String,
    val authorization: String, val flow : String) : RemTask() {

    private val sharedPreferences = ASDKEncryptedSharedPreferences()
    /**
     * False until a 200 response has been stored at least once, and again after a stored delete,
     * which makes the next run an insert.
     */
    private val isInfoSentToPush = sharedPreferences.readBoolean("IS_INFO_SENT_PUSH")
    /**
     * These current values and the stored ones below are read once, when the task is constructed,
     * so checkPushValues compares against that snapshot and not against writes made during this
     * run.
     */
    private val isNotificationAllowed = DeviceUtils.isPushNotificationEnabled();
    private val carrierPrivileges = DeviceUtils.hasCarrierPrivileges();
    private val storedFcmID = sharedPreferences.readString("FCM_ID")
    private val storedMsisdn = sharedPreferences.readString("MSISDN")
    private val storedNotificationsAllowed = sharedPreferences.readBoolean("NOTIFICATION_ALLOWED")
    private val storedCarrierPrivileges = sharedPreferences.readBoolean("CARRIER_PRIVILEGES")

    /**
     * Always returns an empty GetDatTask success, so whether the push call worked is only visible
     * through updateRemAction. Exceptions from token decoding or a missing MSISDN escape from
     * here, since only the HTTP call is wrapped in try.
     */
    override suspend fun runTask(remData: HashMap<String, Any?>, result: Result<*>?): Result.Success<GetDatTask> {
        val dat = JWT.createJWT(datToken)
        AsdkLog.d("datToken Type: ${dat.getDatType()}")
        val envPref = runTimeData.environment
        checkPushValues(datToken, dat.getDatTypeString(), envPref, authorization,
                flow, remData)
        return Result.Success(GetDatTask())
    }

    private fun checkPushValues(datToken: String, datTypeString : String?, envPref: String,
                                authorization : String, flow : String? , remData: HashMap<String, Any?>) {
        AsdkLog.d("Started checking push values")
        val fcmToken = FCMTokenRepo.getFCMTokenForEnv(envPref).toString()
        val clientId = RunTimeVariables.getInstance().clientId
        val alwaysSendPush = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ALWAYS_SEND_PUSH)
        val jwt = JWT.createJWT(datToken)
        // Throws when the token carries no MSISDN, before any request is built.
        val msisdn = jwt.getMsisdn()!!
        val updatePushURL = EnvironmentSdkImpl.getEnvironmentConfig(envPref, "API_UPDATE_PUSH")

        // When none of the branches below applies, no request is sent and updateRemAction is not
        // called for this action.
        initRemAction(updatePushURL, "push")

        // Example: an entry is stored, the MSISDN is unchanged and flow is "login", but the FCM
        // token changed, so UPDATE is sent; with nothing changed and ALWAYS_SEND_PUSH off, nothing
        // is sent.
        if (isInfoSentToPush) {
            // a changed number or a biometric deregistration removes the stored entry
            if (msisdn != storedMsisdn || flow == "bioDereg") {
                updateDB(datToken, datTypeString, fcmToken, msisdn, updatePushURL, PushDBOperation.DELETE, authorization, flow, clientId, remData)
            } else if (fcmToken != storedFcmID || isNotificationAllowed != storedNotificationsAllowed || carrierPrivileges != storedCarrierPrivileges
                    || alwaysSendPush) {
                updateDB(datToken, datTypeString, fcmToken, msisdn, updatePushURL, PushDBOperation.UPDATE, authorization, flow, clientId, remData)
            }
        } else {
            updateDB(datToken, datTypeString, fcmToken, msisdn, updatePushURL, PushDBOperation.INSERT, authorization, flow, clientId, remData)
        }
    }

    private fun updateDB(datToken: String, datTypeString : String?, fcmToken: String, msisdn: String, updatePushURL: String,
                         operation: PushDBOperation, authorization : String, flow : String? , clientId : String, remData: HashMap<String, Any?>) {
        val stringJson = buildRequest(operation.operation, fcmToken, flow, clientId, datTypeString)
        // This parsed Gson copy of the request is what every updateRemAction call below receives.
        val jsonRequestObj = JsonUtils.gson.fromJson(stringJson, JsonObject::class.java)
        try {
            val response = UpdatePushHttp.sendUpdatePush(datToken, stringJson, updatePushURL, authorization)
            // Only 200 counts as success: a 201 or a null response goes to the failure branch, so
            // errorCode below is always 200.
            if(response != null && response.code == HttpURLConnection.HTTP_OK) {
                val errorCode = response.code
                val errorDescription = response.message
                updateRemAction(remData, errorCode, errorDescription, jsonRequestObj!!)
                // updateStorage sets the sent flag to true for every operation, so for DELETE the
                // reset on the next line must come after this call.
                updateStorage(fcmToken, msisdn)
                if (operation == PushDBOperation.DELETE) {
                    sharedPreferences.writeBoolean("IS_INFO_SENT_PUSH", false)
                }
            } else {
                // Failures are reported with code 0, and the stored values are left as they were.
                val customEx = CustomException.TMOErrorServerError(ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode, " Response is null or unsuccessful: $updatePushURL")
                updateRemAction(remData,0,customEx.message!!, jsonRequestObj!!)
            }
        } catch (e: Exception) {
            val customEx = CustomException.TMOErrorServerError(ExceptionCode.TMO_ERROR_SERVER_ERROR.errorCode, " Response is null or unsuccessful: $updatePushURL")
            updateRemAction(remData,0,customEx.message!!, jsonRequestObj!!)
        }
    }

    private fun buildRequest(updateType: String, pushToken: String, flow:String?, clientId: String, datTypeString : String?): String {
        val deviceId = DeviceUtils.getDeviceIdEncrypted()
        val isBio = BasUtils.isBioCapabale()
        val isBioRegistered = BasUtils.isBiometricAvailable()
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        var deviceName = Build.DEVICE
        // Example: a 60-character Build.DEVICE value is cut to at most 50 characters before it
        // goes into DeviceInfo.
        if (deviceName.length > 50) {
            deviceName = deviceName.trimSubstring(0, 50)
        }
        val isNeDevice = RunTimeVariables.getInstance().isBioRegistered
        val networkType = NetworkUtils.getNetworkType().networkType
        // The nokNok device id is sent only when the runtime marks biometrics as registered;
        // otherwise the field is null.
        val nokNokDeviceId = if (isNeDevice)
            RunTimeVariables.getInstance().nokNokDeviceId
        else
            null
        val notificationInfo = NotificationInfo(
                updateType, isNotificationAllowed, isNotificationAllowed, isBio, isBioRegistered, isNeDevice, flow)
        val device = DeviceInfo(deviceId, deviceId, datTypeString, pushToken, manufacturer, model, deviceName, nokNokDeviceId, networkType)
        val appInfo = AppInfo(DeviceUtils.getAppVersion(), RsaKeyPairHelper.encodedRSAPublicKey, Build.VERSION.SDK_INT)

        val oauthParams = RunTimeVariables.getInstance().oauthParams as HashMap<String, String>
        // An existing trans_id is kept, and the runtime transId is added only when the key is
        // absent.
        if (!oauthParams.containsKey("trans_id")) {
            oauthParams["trans_id"] = RunTimeVariables.getInstance().transId
        }

        val pushRequest = PushRequest(notificationInfo, device, appInfo, oauthParams)

        return Json.encodeToString(pushRequest)
    }

    /**
     * Called only after a 200 response, for every operation, so these keys reflect the last
     * accepted request.
     */
    private fun updateStorage(token: String, msisdn: String) {
        sharedPreferences.writeBoolean("IS_INFO_SENT_PUSH", true)
        sharedPreferences.writeString("FCM_ID", token)
        sharedPreferences.writeString("MSISDN", msisdn)
        sharedPreferences.writeBoolean("NOTIFICATION_ALLOWED", isNotificationAllowed)
        sharedPreferences.writeBoolean("CARRIER_PRIVILEGES", carrierPrivileges)
    }

    /**
     * The lowercase string, not the enum name, goes into the request body as the update type.
     */
    enum class PushDBOperation(val operation: String) {
        DELETE("delete"), INSERT("insert"), UPDATE("update")
    }
}

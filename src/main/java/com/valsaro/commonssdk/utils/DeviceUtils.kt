package com.valsaro.commonssdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.CookieManager

import androidx.core.app.NotificationManagerCompat

import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkUtils
import com.valsaro.commonssdk.prefs.ConfigurationPref
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object DeviceUtils {
    private val configurationPref = ConfigurationPref.instance
    private val appContext = AsdkContextProvider.getContext()
    /**
     * Errors are reported to ExceptionHandler, and the partial JSON is still returned.
     */
    @JvmStatic
    @Throws(ASDKException::class)
    fun buildDeviceJson(context: Context = appContext): JSONObject {
        val deviceJson = JSONObject()

        try {
            deviceJson.put("device_id", getDeviceIdEncrypted(context))
            deviceJson.put("model", Build.MODEL)
            deviceJson.put("os", "android")
            deviceJson.put("os_version", Build.VERSION.RELEASE)
            deviceJson.put("sdk_version", RunTimeVariables.getInstance().sdkVersion)
            deviceJson.put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)

        } catch (e: JSONException) {
            ExceptionHandler.getInstance().handleSystemException(e, e.message)
        } catch (e: PackageManager.NameNotFoundException) {
            ExceptionHandler.getInstance().handleSystemException(e, e.message)
        }

        return deviceJson
    }

    @JvmStatic
    fun getAppName(context: Context): String {
        val pm = context.packageManager
        var applicationInformation: ApplicationInfo? = null
        try {
            applicationInformation = pm.getApplicationInfo(context.applicationInfo.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            AsdkLog.e("App NameNotFoundException : " + e.message)
        }

        return if (null != applicationInformation)
            // The label may be a CharSequence other than String, so it is converted.
            pm.getApplicationLabel(applicationInformation).toString()
        else
            "Unknown"
    }

    /**
     * Fallback order: IMEI or device id when allowed, then ANDROID_ID, then a stored random UUID.
     */
    @JvmStatic
    fun getDeviceIdEncrypted(context: Context = AsdkContextProvider.getContext()): String {
        val tag = javaClass
        var deviceID: String? = ""
        // From Android P onward the hardware id is read only by system apps or apps with carrier
        // privileges.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || NetworkUtils.isSystemApplication || hasCarrierPrivileges(context)) {
            val tel = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            try {
                deviceID =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tel.imei else tel.deviceId
            } catch (e: SecurityException) {
                AsdkLog.w(e)
                deviceID = ""
            }
        }

        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        AsdkLog.logD("IMEI: %s AndroidID: %s ", deviceID + androidId)

        if (deviceID.isNullOrEmpty()) {
            if (!androidId.isNullOrEmpty()) {
                deviceID = androidId
            } else {
                // The generated UUID is persisted so the fallback id stays stable across launches.
                deviceID = configurationPref.readString("com.valsaro.commonssdk_ASDK_DEVICE_ID", "")

                if (deviceID.isNullOrEmpty()) {
                    val uuid = UUID.randomUUID().toString()
                    val convertedUUID = UUID.fromString(uuid)
                    deviceID = convertedUUID.toString()
                    configurationPref.writeString("com.valsaro.commonssdk_ASDK_DEVICE_ID", deviceID)
                }
            }
        }

        AsdkLog.logD("Computed dashed device ID:", deviceID)

        // MUST encode as URN similar to gsma:imei:
        val formattedDeviceId = "urn:gsma:imei:$deviceID"

        AsdkLog.logD("device id = ", formattedDeviceId)

        var base64EncodedDeviceID = Base64.encodeToString(formattedDeviceId.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        AsdkLog.logD("device id base64 encoded: ", base64EncodedDeviceID.trim { it <= ' ' })

        base64EncodedDeviceID = Base64.encodeToString(formattedDeviceId.toByteArray(Charsets.UTF_8), Base64.DEFAULT)

        // Base64.DEFAULT appends a newline, and trim removes it.
        return base64EncodedDeviceID.trim { it <= ' ' }
    }

    @JvmStatic
    fun hasCarrierPrivileges(context: Context = AsdkContextProvider.getContext()): Boolean {
        val tel = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager?
        return tel?.hasCarrierPrivileges() ?: false
    }


    @JvmStatic
    fun isAppPreInstalled(): Boolean {
        return NetworkUtils.isSystemApplication
    }

    @JvmStatic
    fun isPushNotificationEnabled(context: Context): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        return notificationManagerCompat.areNotificationsEnabled()
    }

    @JvmStatic
    fun isWebViewUsable(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW) && webViewEnabled()
    }

    @JvmStatic
    fun webViewEnabled() = try {
        CookieManager.getInstance()
        true
    } catch (e: Exception) {
        false
    }

    fun getAndroidDevice(sdkVersion: String): AndroidDevice {
        return AndroidDevice(
            getDeviceIdEncrypted(appContext),
            Build.MODEL,
            "android",
            Build.VERSION.RELEASE,
            sdkVersion,
            getAppVersion()
        )
    }

    fun getAppVersion(): String {
        // versionName can be null, so this returns "".
        return appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun isPushNotificationEnabled(): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(AsdkContextProvider.getContext())
        return notificationManagerCompat.areNotificationsEnabled()
    }

    fun getAppName(): String {
        val context = AsdkContextProvider.getContext()
        val pm = context.packageManager
        var applicationInformation: ApplicationInfo? = null
        try {
            applicationInformation = pm.getApplicationInfo(context.applicationInfo.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            AsdkLog.e("App NameNotFoundException : " + e.message)
        }

        return if (null != applicationInformation)
            pm.getApplicationLabel(applicationInformation).toString()
        else
            "Unknown"
    }
}

package com.valsaro.datsdk.dat.utils

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

object DatUtils {
    fun getDeviceId(): String? {
        val context: Context = AsdkContextProvider.getContext()
        // Without pre-install or carrier privileges, the telephony service is not queried and null
        // is returned.
        if ((DeviceUtils.isAppPreInstalled() || DeviceUtils.hasCarrierPrivileges(context))) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // API 26 and above use imei; older versions use deviceId.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    telephonyManager.imei
                } else {
                    //Below API 26, as imei is missing here
                    telephonyManager.deviceId
                }
            } catch (e: SecurityException) {
                // A SecurityException is only logged, so the method returns null.
                AsdkLog.e(e)
            }
        }
        return null
    }

    @Throws(ASDKException::class)
    fun getLine1Number(): String? {
        val context: Context = AsdkContextProvider.getContext()
        var line1Number: String? = null
        // This is the same gate as getDeviceId with its checks in the other order; the result is
        // the same.
        if (DeviceUtils.hasCarrierPrivileges(context) || DeviceUtils.isAppPreInstalled()) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            try {
                line1Number = telephonyManager.line1Number
            } catch (securityException: SecurityException) {
                // On SecurityException the value stays null.
                AsdkLog.e(securityException)
            }
            AsdkLog.d("Line1Number: $line1Number")
        }
        return line1Number
    }

    @Throws(ASDKException::class)
    fun getSubscriberId(): String? {
        val context: Context = AsdkContextProvider.getContext()
        var subscriberId: String? = null
        AsdkLog.d ("Dat DatUtils - getSubscriberId : Checking permissions")
        if (DeviceUtils.hasCarrierPrivileges(context) || DeviceUtils.isAppPreInstalled()) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // On SecurityException the value stays null.
                subscriberId = telephonyManager.subscriberId
                AsdkLog.logD("IMSI: ", telephonyManager.subscriberId)
            } catch (e: SecurityException) {
                AsdkLog.e(e)
            }
        }
        return subscriberId
    }

    @Throws(ASDKException::class)
    fun hasDatExpired(datString: String): Boolean {
        // The full name is needed because it calls the DatUtils in the utils package, which this
        // object's name would otherwise shadow. Exceptions from it propagate.
        val expMilliSeconds = com.valsaro.datsdk.utils.DatUtils.getDATTimeDifference(datString)
        // Zero or negative time left counts as expired: -5 or 0 gives true, and 1 gives false.
        return expMilliSeconds <= 0
    }
}

@file:JvmName("KotlinExtenstionsKt")

package com.valsaro.commonssdk.utils

import android.app.Activity
import android.view.WindowManager
import com.valsaro.exceptionhandlersdk.utils.AsdkLog

/**
 * FLAG_SECURE blocks screenshots and screen recording; it is set only when neither debug mode nor
 * the enableSCs switch is on.
 */
fun Activity.disableScreenShot() =
    if (!AsdkLog.isDebug && !AsdkLog.enableSCs) {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    } else {
        //NOTE: do nothing, screen shots allowed during dev mode.
    }


//Json source -> Target Object
inline fun <reified T : JSONConvertible> String.toObject(): T = JsonUtils.gson.fromJson(this, T::class.java)

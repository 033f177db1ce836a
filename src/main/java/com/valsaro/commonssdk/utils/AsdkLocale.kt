package com.valsaro.commonssdk.utils

import android.content.Context
import android.content.res.Configuration

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.util.Locale

class AsdkLocale {
    /**
     * Id 1 selects Spanish and every other id selects English; returns false if any step throws.
     */
    fun updateAppResources(context: Context, appLocale: AppLocale): Boolean {
        try {
            val locale = when (appLocale.id) {
                1 -> Locale("es")
                else -> Locale.ENGLISH
            }
            val conf = context.resources.configuration
            val resConf = Configuration(conf)
            resConf.setLocale(locale)
            // The returned context is discarded, so only the updateConfiguration call changes this
            // context's resources.
            context.createConfigurationContext(resConf)
            context.resources.updateConfiguration(resConf, context.resources.displayMetrics)
            return true
        } catch (t: Exception) {
            AsdkLog.e(t)
        }
        return false
    }

}

/*
 * Turns snake_case OAuth parameter names into upper camel case keys and keeps each value, e.g.
 * redirect_uri becomes RedirectUri. Names that map to the same key, such as a_b and a__b, keep
 * whichever comes last in the input map's iteration order.
 */
package com.valsaro.commonssdk.utils

import androidx.annotation.Keep
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object OauthParamsTransformation {

    @Keep
    fun snakeToCamelCaseKeyTransform(oauthParams: Map<String, String>): Map<String, String> {

        val transformedOAuthParams: MutableMap<String, String> = ConcurrentHashMap<String, String>()

        for ((oauthParamsKey, oauthParamsValue) in oauthParams) {

            var camelCase = oauthParamsKey.split("_").
            joinToString("", transform = { s -> s.capitalize() })

            if(camelCase.isNotEmpty()) {
                camelCase =
                    camelCase.substring(0, 1).uppercase(Locale.getDefault()) + camelCase.substring(1)
            }

            transformedOAuthParams[camelCase] = oauthParams[oauthParamsKey]!!

        }

        return transformedOAuthParams

    }
}

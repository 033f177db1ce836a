@file:JvmName("PrettyJson")

package com.valsaro.commonssdk.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

private val prettyGson = GsonBuilder().setPrettyPrinting().create()

/**
 * The text re-indented as pretty JSON, or null when it is not JSON (callers then show it as is).
 */
fun String.toPrettyJsonStr(): String? =
    try {
        prettyGson.toJson(JsonParser.parseString(this))
    } catch (e: Exception) {
        null
    }

@file:JvmName("PrettyJson")

package com.valsaro.commonssdk.utils

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

private val prettyGson = GsonBuilder().setPrettyPrinting().create()

/**
 * The text re-indented as pretty JSON, or null when it is not a JSON object or array (callers then show it as is).
 */
fun String.toPrettyJsonStr(): String? =
    try {
        JsonParser.parseString(this).takeIf { it.isJsonObject || it.isJsonArray }?.let { prettyGson.toJson(it) }
    } catch (e: Exception) {
        null
    }

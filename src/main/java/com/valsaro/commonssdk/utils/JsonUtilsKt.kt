/*
 * Extension helpers that read Gson and org.json objects as strings; getValueOf unquotes string
 * primitives, while getJsonValueOf always returns JSON text, and JsonUtils' deserializers pick
 * between them per field.
 */
@file:JvmName("JsonUtilsKt")

package com.valsaro.commonssdk.utils

import org.json.JSONException
import org.json.JSONObject
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun JsonObject.getValueOf(key: String): String? =
    try {
        this[key]?.safeAsString()
    } catch (e: Exception) {
        this[key]?.toString()
    }

internal fun JsonObject.getJsonValueOf(key: String): String? = this[key]?.toString()

@Throws(JSONException::class)
fun JSONObject.getStringOrEmpty(strs: Array<String?>, emptyStr: String = ""): String {
    strs.forEach {
        if (this.has(it)) {
            return getString(it)
        }
    }
    return emptyStr
}


fun JsonElement.safeAsString(): String =
    if (this.isJsonPrimitive)
        this.asString
    else this.toString()

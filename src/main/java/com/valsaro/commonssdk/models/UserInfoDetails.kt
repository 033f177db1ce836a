/*
 * Parcelable user record whose getUserInfoHashMap extracts the nested user info entry from
 * userInfoMap and turns it into a plain HashMap by serializing it to JSON and parsing it back.
 */
package com.valsaro.commonssdk.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

import json.JsonMapper

@Parcelize
@Keep
data class UserInfoDetails(
    val iamProfile: IamProfile? = null,
    val associatedLines: List<AssociatedLinesItem> = listOf(),
    val extendedLines: List<ExtendedLinesItem> = listOf(),
    var userInfoMap: @RawValue LinkedHashMap<String, Any>? = null
) : Parcelable {
    /**
     * Declared outside the primary constructor, so Parcelize does not write it and it comes back
     * null after parcelling.
     */
    var userInfoJsonString: String? = null

    // Round-trips the nested user info entry through JSON to get a plain HashMap
    fun getUserInfoHashMap(): HashMap<String, Any>? {
        userInfoMap?.let {
            if (it.containsKey("userInfo") || it.containsKey("userInfoMap")) {
                val jsonMapper = JsonMapper()
                // When both keys exist, "userInfo" takes precedence over "userInfoMap".
                val strLinkedMap = if (it.containsKey("userInfo")) {
                    jsonMapper.toJson(it["userInfo"])
                } else {
                    jsonMapper.toJson(it["userInfoMap"])
                }

                AsdkLog.d("Linked map Str:$strLinkedMap")

                return jsonMapper.fromJson(strLinkedMap, HashMap::class.java) as HashMap<String, Any>?
            }
        }
        // Reached when userInfoMap is null or has neither key.
        return null
    }
}

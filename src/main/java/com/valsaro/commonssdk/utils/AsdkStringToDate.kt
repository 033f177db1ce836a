@file:JvmName("AsdkStringToDate")

package com.valsaro.commonssdk.utils

import com.valsaro.commonssdk.CommonConstants

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Parses an SSO session TTL in the HTTP date form (CommonConstants.TMO_TTL_DATE_FORMAT, e.g.
 * "Mon, 01 Jan 2024 00:00:00 GMT"); null for a null, empty or unparsable value.
 */
fun asdkStringToDate(value: String?): Date? {
    if (value.isNullOrEmpty()) return null
    return try {
        SimpleDateFormat(CommonConstants.TMO_TTL_DATE_FORMAT, Locale.US).parse(value)
    } catch (e: ParseException) {
        null
    }
}

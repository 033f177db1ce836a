@file:JvmName("AsdkUUIDKt")

package com.valsaro.commonssdk.utils

import java.util.UUID
import java.util.regex.Pattern

/**
 * The regex must match the whole lowercase dashed UUID string, not just part of it.
 */
fun UUID.matches(regex: String): Boolean = Pattern.compile(regex).matcher(toString()).matches()

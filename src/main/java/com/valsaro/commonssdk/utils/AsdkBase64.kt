@file:JvmName("AsdkBase64")

package com.valsaro.commonssdk.utils

import android.util.Base64

/**
 * Decodes a Base64url segment (as in a JWT, padding optional) to its UTF-8 text.
 */
fun String.getAsdkBase64Decode(): String =
    String(Base64.decode(this, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)

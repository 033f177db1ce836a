@file:JvmName("NetworkAuthJson")

package com.valsaro.datsdk.networkauthentication

import kotlinx.serialization.json.Json

/**
 * The JSON parser the identity SDK's requests and responses are read with: fields the server adds
 * later are ignored rather than failing the parse, and loosely quoted values are accepted.
 */
fun Json.Default.init(): Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}

/*
 * Groups RasResult subtypes reachable only inside the module: an OkHttp Response paired with its
 * JSON request, a public certificate, a field-less AccessTokenExpired marker, a Config, and a
 * boolean validity flag.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep
import com.valsaro.ras.sdk.models.cert.PublicCertResponse
import com.valsaro.ras.sdk.models.config.Config
import okhttp3.Response
import com.google.gson.JsonObject

internal class RasAgentInternal {

    @Keep
    class RebellionResult(val response: Response, val request: JsonObject): RasResult()
    @Keep
    class TMobilePublicCertResult(val publicCert: PublicCertResponse): RasResult()
    @Keep
    class AccessTokenExpired(): RasResult()
    @Keep
    class ConfigResult(val config: Config): RasResult()
    @Keep
    class JWTVerifyResult(val valid: Boolean): RasResult()

}

/*
 * Top-level factories exposed to Java as InternalRequestAgentKt. The one-argument form uses
 * Environment.PROD, and both return an InternalRequestAgentImpl.
 */
@file:JvmName("InternalRequestAgentKt")

package com.valsaro.datsdk.internal

import androidx.annotation.Keep
import com.valsaro.environmentsdk.Environment

@Keep
fun InternalRequestAgent(
    clientId: String
): InternalRequestAgent {
    return InternalRequestAgent(clientId, Environment.PROD)
}

@Keep
fun InternalRequestAgent(
    clientId: String,
    environment: Environment
): InternalRequestAgent {
    return InternalRequestAgentImpl(clientId, environment)
}

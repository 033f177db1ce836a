/*
 * Factory functions fill in defaults, Environment.PROD and a random UUID transaction id, and all
 * end in getOrCreateAgent. That function keeps one shared DatAgentImpl in the companion's instance
 * field, guarded by a lock on the class, and replaces it when another environment is asked for.
 */
@file:JvmName("DatAgentImplKt")

package com.valsaro.datsdk.dat

import androidx.annotation.Keep
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.datsdk.dat.DatAgentImpl.Companion.instance
import com.valsaro.environmentsdk.Environment
import java.util.UUID

@Keep
fun DatAgent(clientId: String): DatAgent = DatAgent(clientId, Environment.PROD)

@Keep
fun DatAgent(clientId: String, environment: Environment): DatAgent =
    DatAgent(clientId, environment, UUID.randomUUID().toString())

@Keep
fun DatAgent(clientId: String, environment: Environment, transId: String): DatAgent =
    getOrCreateAgent(clientId, environment, transId)

@Keep
internal fun DatAgentInternal(clientId: String): DatAgentInternal =
    DatAgentInternal(clientId, Environment.PROD)

@Keep
internal fun DatAgentInternal(clientId: String, environment: Environment): DatAgentInternal =
    DatAgentInternal(clientId, environment, UUID.randomUUID().toString())

@Keep
internal fun DatAgentInternal(clientId: String, environment: Environment, transId: String): DatAgentInternal =
    getOrCreateAgent(clientId, environment, transId)

fun getOrCreateAgent(
    clientId: String,
    environment: Environment,
    transId: String
): DatAgentImpl {
    if (clientId.isBlank()) throw Exception("clientId should never be empty!!!")
    synchronized(DatAgentImpl::class) {
        // Reuse the existing agent only when it was created for the same environment
        instance?.let {
            // Only the environment is compared, so a different clientId or transId still returns
            // the earlier agent; DatAgent("a") then DatAgent("b") both yield the agent built for
            // "a".
            if (it.environment == environment) return instance!!
        }
        // RunTimeVariables changes only when a new agent replaces the old one.
        instance = DatAgentImpl(clientId, environment, transId).also {
            RunTimeVariables.getInstance().environment = environment.name
            RunTimeVariables.getInstance().transId = transId
        }
        return instance!!
    }


}

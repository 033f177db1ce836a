package com.valsaro.ras.sdk

import androidx.annotation.Keep

/**
 * Shorthand for the four-argument overload with dev set to false.
 */
@Keep
fun RasAgent(clientId: String, environment: String, transId: String) = RasAgent(clientId, environment, transId, false)

/**
 * Builds the RAS agent (RasAgentImpl2) from all four arguments.
 */
@Keep
fun RasAgent(clientId: String, environment: String, transId: String, dev: Boolean) : RasAgent {
    return RasAgentImpl2(clientId, environment, transId, dev)
}

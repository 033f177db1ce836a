package com.valsaro.ras.sdk

import androidx.annotation.Keep
import auth.RasAgentFactory

/**
 * Shorthand for the four-argument overload with dev set to false.
 */
@Keep
fun RasAgent(clientId: String, environment: String, transId: String) = RasAgent(clientId, environment, transId, false)

/**
 * Instance construction is delegated to RasAgentFactory, which receives all four arguments.
 */
@Keep
fun RasAgent(clientId: String, environment: String, transId: String, dev: Boolean) : RasAgent {
    return RasAgentFactory.create(clientId, environment, transId, dev)
}

/*
 * Reads SIM state for an event type through the helper's repository, logs it, and posts it in a
 * SimInfoPayload to the event bus under "sim.network.information".
 */
package com.valsaro.pr.androidcommon.sim

import app.shared.core.base.events.EventBus
import app.shared.core.base.logging.LogHelper
import app.shared.core.base.sim.data.SimInfoPayload
import app.shared.core.base.sim.data.SimStateInfo
import com.valsaro.pr.androidcommon.sim.SimStateManager.SimInfoHelper
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType

internal suspend fun SimInfoHelper.publishSimInformation(
  simEventType: SimEventType
) {
  val simStateInfo: SimStateInfo? = repository.getSimInformation(simEventType)

  LogHelper.log(String.format("simStateInfo: %s", simStateInfo))

  // The payload is posted even when simStateInfo is null, so subscribers then receive a payload
  // holding null.
  SimInfoPayload()
    .apply { this.simStateInfo = simStateInfo }.also {
      EventBus.me.addToSubject("sim.network.information", it)
    }
}

/*
 * Repository that passes SIM reads straight to the injected SimService on the IO dispatcher,
 * forwarding the event type unchanged and returning or throwing whatever the service does.
 */
package com.valsaro.pr.androidcommon.sim.respository

import app.shared.core.base.sim.data.SimRepository
import app.shared.core.base.sim.data.SimService
import app.shared.core.base.sim.data.SimStateInfo
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SimRepositoryImpl(private val service: SimService) :
  SimRepository {
  override suspend fun getSimInformation(type: SimEventType): SimStateInfo {
    return withContext(Dispatchers.IO) {
      service.getSimInformation(type)
    }

  }
}

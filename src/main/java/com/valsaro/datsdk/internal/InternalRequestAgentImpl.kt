/*
 * Implements InternalRequestAgent by sending push-update calls to one InternalRequestRepository.
 * The work runs only when the runtime config enables ENABLE_PUSH_UPDATE.
 */
package com.valsaro.datsdk.internal

import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.environmentsdk.Environment
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.valsaro.commonssdk.models.RunTimeData

class InternalRequestAgentImpl internal constructor(clientId: String, environment: Environment) :
    InternalRequestAgent {
    /**
     * Each agent instance builds its own RunTimeData with a freshly generated random UUID.
     */
    val repository: InternalRequestRepository =
        InternalRequestRepository(RunTimeData(clientId, environment.name, UUID.randomUUID().toString(), RunTimeVariables.getInstance().sdkVersion))

    override fun checkPushValues(authorization: String, flow: String) {
       if(RunTimeVariables.getInstance().configServiceEnabled(ConfigService.ENABLE_PUSH_UPDATE)){
           // The call returns at once. The repository runs on the IO dispatcher in a new, unowned
           // scope, and its InternalResponse is dropped.
           CoroutineScope(Dispatchers.IO).launch{
               repository.updatePushDB(authorization, flow)
           }
       }
    }

}

/*
 * Fetches an AKA DAT for network authentication through DatAgentInternal, stores the token in the
 * shared input map under "aka_dat_string" and returns it as Success, or an ExceptionError on
 * failure; any session actions are recorded in both cases.
 */
package com.valsaro.datsdk.networkauthentication.tasks

import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.dat.DatAgentInternal
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.remreporting.RemTask
import networkauth.RunTimeData

internal class GetAKADatTask(private val runTimeData: RunTimeData) : RemTask() {
    override suspend fun runTask(inputMap: HashMap<String, Any>, prevResult: Result<Any>): Result<Any> {
        // The second argument is the negation of useCurrentDat, and Environment.valueOf throws if
        // the environment name matches no enum constant.
        val dat = DatAgentInternal(runTimeData.config.clientId, Environment.valueOf(runTimeData.environment), runTimeData.transId)
                .getAKADatForNetworkAuth(runTimeData.config.clientId, !runTimeData.config.useCurrentDat)

        val datResult: Result<Any> = if (dat.isSuccess) {
            val token = dat.datToken!!

            inputMap["aka_dat_string"] = token

            Result.Success(token)
        } else {
            Result.ExceptionError(dat.asdkException ?: ASDKException("Couldn't get AKA DAT"))
        }

        // add any agent session actions to action response list
        dat.sessionActions?.let {
            addSessionActions(it, inputMap)
        }

        return datResult
    }
}

/*
 * Fetches a DAT through DatAgent with the constructor's client ID, environment and transaction ID,
 * stores the token under "dat_string" for GetDasNetworkAuth to read, and returns it as Success or
 * an ExceptionError.
 */
package com.valsaro.datsdk.networkauthentication.tasks

import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.remreporting.RemTask

internal class GetDatTask(private val environment: String,
                          private val transId: String,
                          private val defaultClientID: String) : RemTask() {
    override suspend fun runTask(inputMap: HashMap<String, Any?>, prevResult: Result<*>?): Result<Any> {
        val dat = DatAgent(defaultClientID, Environment.valueOf(environment), transId).getDat()

        val datResult: Result<Any> = if (dat.isSuccess) {
            // Assumes datToken is set whenever isSuccess is true; the !! throws otherwise.
            val token = dat.datToken!!
            inputMap["dat_string"] = token
            Result.Success(token)
        } else {
            Result.ExceptionError(dat.asdkException ?: ASDKException("Couldn't get DAT"))
        }

        // add any agent session actions to action response list
        dat.sessionActions?.let {
            // Runs on success and failure alike; the actions are passed as a mutable copy.
            addSessionActions(it.toMutableList(), inputMap)
        }

        return datResult
    }
}

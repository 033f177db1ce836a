package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import app.auth.TaskBase
import com.valsaro.commonssdk.Result
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler

/**
 * Gets the device access token (DAT) of this client from the DAT SDK (cached when valid) and keeps
 * it under [DAT_TOKEN] for the request steps; fails with DAT_FAILURE without one.
 */
class DatTokenTask(runTimeData: AuthRunTimeData) : TaskBase(runTimeData) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val dat = DatAgent(runTimeData.clientId, Environment.valueOf(runTimeData.environment)).getDat(forceRefresh = false)
        val token = dat.datToken
            ?: return Result.ExceptionError(
                ExceptionHandler.getInstance().getCustomException(ExceptionCode.DAT_FAILURE, ExceptionCode.DAT_FAILURE.errorDescription)
            )
        data[DAT_TOKEN] = token
        return Result.Success(token)
    }

    companion object {
        const val DAT_TOKEN = "DAT_TOKEN"
    }
}

package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import app.auth.TaskBase
import com.valsaro.commonssdk.Result
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.models.AccessToken

/**
 * Looks up the stored access token (not its expiry) and keeps it under [SAVED_ACCESS_TOKEN] for the
 * request that follows; fails with NO_SESSION when none is stored or it cannot be read.
 */
class TokenCheckTask(accessTokenTaskData: AuthRunTimeData) : TaskBase(accessTokenTaskData) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val json = RasPrefsData.getInstance().readString(RasPrefsData.ACCESS_TOKEN)
        val token = json?.let { runCatching { AccessToken.fromJson(it) }.getOrNull() }
            ?: return Result.ExceptionError(
                ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION, ExceptionCode.NO_SESSION.errorDescription)
            )
        data[SAVED_ACCESS_TOKEN] = token
        return Result.Success(token)
    }

    companion object {
        const val SAVED_ACCESS_TOKEN = "SAVED_ACCESS_TOKEN"
    }
}

package com.valsaro.ras.sdk.tasks

import app.auth.AuthRunTimeData
import app.auth.TaskBase
import com.valsaro.commonssdk.Result
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.ras.sdk.AccessTokenResult
import com.valsaro.ras.sdk.RasPrefsData

/**
 * Succeeds with the stored access token when it is still valid (its id token not expired, as
 * RasPrefsData.getValidAccessToken judges), so a token flow can end without a request and a
 * profile request has a token to send; fails with TMO_ERROR_NO_VALID_SESSION otherwise.
 */
class ProfileCheckTask(accessTokenTaskData: AuthRunTimeData) : TaskBase(accessTokenTaskData) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val token = RasPrefsData.getValidAccessToken()
            ?: return Result.ExceptionError(
                ExceptionHandler.getInstance().getCustomException(
                    ExceptionCode.TMO_ERROR_NO_VALID_SESSION, ExceptionCode.TMO_ERROR_NO_VALID_SESSION.errorDescription
                )
            )
        data[TokenCheckTask.SAVED_ACCESS_TOKEN] = token
        return Result.Success(AccessTokenResult(token))
    }
}

/*
 * Turns each update-password result into view model state and messages. On failure the error code
 * picks the path: 400 emits the server message, 100 emits the no-network code, and any other code
 * ends the screen with the response. Success emits the saved message and calls
 * RasAgentImpl.sessionHasBeenInvalidated.
 */
package com.valsaro.profilesdk.changePassword.ui

import app.auth.ChangePasswordViewModel
import com.valsaro.commonssdk.Result
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.profilesdk.model.ProfileResponse
import com.valsaro.ras.RasAgentImpl
import com.valsaro.tmoidentity.R
import kotlinx.coroutines.flow.FlowCollector

internal class UpdatePasswordResultCollector(private val viewModel: ChangePasswordViewModel) :
    FlowCollector<Result<ProfileResponse>> {
    override suspend fun emit(value: Result<ProfileResponse>) {
        handleUpdatePasswordResult(value)
    }

    private suspend fun handleUpdatePasswordResult(result: Result<ProfileResponse>) {
        viewModel.profileResponse = (result as? Result.Success)?.data!!
        if (!viewModel.profileResponse.isSuccess) {
            val profileResponseErrorObject = viewModel.profileResponse.errorObject!!
            val responseErrorCode = profileResponseErrorObject.code
            // Only a 400 whose error message is invalid_iam_session marks the session invalid; it
            // still takes the 400 path below.
            if ("400" == responseErrorCode &&
                "invalid_iam_session" == viewModel.profileResponse.errorMessage) {
                viewModel.sessionInvalidated = true
            }
            // The response's message is replaced with the error object's message before the
            // response may be published.
            viewModel.profileResponse = viewModel.profileResponse.copy(
                errorMessage = profileResponseErrorObject.message
            )
            when (responseErrorCode) {
                "400" -> viewModel.messageFlow.emit(profileResponseErrorObject.message!!)
                "100" -> viewModel.messageFlow.emit(ExceptionCode.NO_NETWORK.errorCode)
                else -> viewModel.responseLiveData.value =
                    viewModel.profileResponse
            }
        } else {
            viewModel.messageFlow.emit(R.string.password_saved.toString())
            RasAgentImpl.sessionHasBeenInvalidated()
        }
    }
}

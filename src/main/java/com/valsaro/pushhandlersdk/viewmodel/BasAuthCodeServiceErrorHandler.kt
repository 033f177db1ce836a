package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.exceptionhandlersdk.exception.service.ServiceException

// Only server-action errors expose their message and move to the CANCELED state.
internal class BasAuthCodeServiceErrorHandler(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        // Other error types, and null, are ignored here, so the screen state stays as it was.
        if (throwable is ServiceException.ServerActionsException) {
            viewModel.statusMessage.setValue(throwable.message)
            viewModel.showFailureState("CANCELED")
        }
    }
}

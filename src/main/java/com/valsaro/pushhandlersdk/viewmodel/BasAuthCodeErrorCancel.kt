package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

// BAS error handler: logs, exposes the message and moves to the CANCELED state.
internal class BasAuthCodeErrorCancel(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        AsdkLog.i("Info ==> %s", throwable)
        // A null throwable or message still posts, as a null status message.
        viewModel.statusMessage.setValue(throwable?.message)
        // Moves to CANCELED on every error, unlike the service handler.
        viewModel.showFailureState("CANCELED")
    }
}

/*
 * Turns a Throwable from the auth-code chain into view-model state and one REM session action, and
 * generates no REM report itself. The BioResponse is posted first, whatever the message is.
 */
package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.model.BioResponse
import com.valsaro.remmodule.GenerateRemReport

// Error handler of the Bio auth-code chain: posts a failed BioResponse,
// surfaces the message and records the failure REM row.
internal class AuthorizeAuthCodeBioErrorHandler(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        AsdkLog.i("Info ==> %s", throwable)
        AsdkLog.d("Error ${throwable.message}")
        // The BioResponse wraps the raw message, so it is posted even when that message is null.
        viewModel.bioResponse.setValue(BioResponse(throwable.message))
        // A null message skips both the status text and the CANCELED state, so the screen keeps
        // whatever state it had.
        throwable.message?.let {
            viewModel.statusMessage.setValue(it)
            viewModel.showFailureState("CANCELED")
        }
        // let returns build()'s result, so the builder is filled by handleCheckedException before
        // it is built.
        val sessionAction = SessionAction.Builder().let {
            GenerateRemReport.handleCheckedException(
                it, throwable, NetworkTime.getInstance().getSystemOrCachedTime(), "bio_push"
            )
            it.build()
        }
        GenerateRemReport.addSessionAction(viewModel.getActivity().applicationContext, sessionAction, "bio_push")
    }
}

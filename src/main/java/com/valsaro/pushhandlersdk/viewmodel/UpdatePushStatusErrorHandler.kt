package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.remmodule.GenerateRemReport

// Error path for update-status: drives the visual failure state and emits
// the failure REM row + report.
internal class UpdatePushStatusErrorHandler(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        AsdkLog.i("Info ==> %s", throwable)
        // Progress is turned off before any state or report work, so a later failure cannot leave
        // the spinner on.
        viewModel.inProgress.setValue(false)
        AsdkLog.d("Success Response : ${throwable.message}")
        // Only a non-null message updates the status text and moves to CANCELED; the failed report
        // is not followed by another one.
        throwable.message?.let {
            viewModel.statusMessage.setValue(it)
            viewModel.showFailureState("CANCELED", false)
        }
        val sessionAction = SessionAction.Builder().also {
            GenerateRemReport.handleCheckedException(
                it, throwable, NetworkTime.getInstance().getSystemOrCachedTime(), "bio_push"
            )
        }.build()
        // The failure row is added before the report is generated, so the report can include it.
        GenerateRemReport.addSessionAction(viewModel.getActivity().applicationContext, sessionAction, "bio_push")
        // Throws if the DAT agent is null.
        GenerateRemReport.generateRemReport(
            viewModel.getActivity().applicationContext, viewModel.datSdkAgent!!.currentDat, "bio_push"
        )
    }
}

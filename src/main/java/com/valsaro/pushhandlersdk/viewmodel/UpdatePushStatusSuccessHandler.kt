/*
 * Runs after update-status succeeds, setting the REM status to "success" before the report is
 * generated; the response itself is only logged.
 */
package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.model.PushStatusResponse
import com.valsaro.remmodule.GenerateRemReport

// Success path for update-status: stamps REM SUCCESS, fires the report,
// turns off the spinner.
internal class UpdatePushStatusSuccessHandler(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<PushStatusResponse, Unit> {
    override fun invoke(response: PushStatusResponse) {
        GenerateRemReport.getPrimaryAppParams("bio_push").setStatus("success")
        // getActivity() and datSdkAgent must be non-null, else !! throws before the report is
        // generated and before progress is cleared.
        val ctx = viewModel.getActivity()!!.applicationContext
        GenerateRemReport.generateRemReport(ctx, viewModel.datSdkAgent!!.currentDat, "bio_push")
        viewModel.inProgress.setValue(false)
        AsdkLog.d("Success Response : ${response.status}")
    }
}

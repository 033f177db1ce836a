package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.model.PushRequestResponse
import com.valsaro.remmodule.GenerateRemReport

// Success handler for validate-push-request. Hides progress, posts the
// response into LiveData, applies it, then schedules expiry.
internal class ValidatePushRequestSuccessHandler(
    private val viewModel: PushBioConfirmationViewModel
) : Function1<PushRequestResponse, Unit> {
    override fun invoke(response: PushRequestResponse) {
        AsdkLog.d("Request Response : ${response.statusDescription}")
        GenerateRemReport.getPrimaryAppParams("bio_push").setStatus("success")
        // Progress is hidden before the response is applied.
        viewModel.inProgress.setValue(false)
        viewModel.responseHolder.setValue(response)
        viewModel.handlePushResponse(response)
        // Expiry is scheduled only after the response has been applied.
        viewModel.scheduleExpiry()
    }
}

package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.model.BioResponse

// Posts a success BioResponse, marks the flow approved and shows the result; a response that is
// not a success only posts a failure BioResponse.
internal class AuthorizeAuthCodeBioSuccessHandler(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<AuthCodeResponse, Unit> {
    override fun invoke(response: AuthCodeResponse) {
        AsdkLog.d("AuthCodeResponse $response")
        // basAuthCode has already reported a failed response as denied and shown the failure state.
        if (response.failed()) {
            viewModel.bioResponse.setValue(BioResponse("failure"))
            return
        }
        // The success response is posted before the status update and result display, so observers
        // see it first.
        viewModel.bioResponse.setValue(BioResponse("success"))
        // Marks the push as approved before showing the result.
        viewModel.updatePushStatus("approved")
        viewModel.showSuccessState()
    }
}

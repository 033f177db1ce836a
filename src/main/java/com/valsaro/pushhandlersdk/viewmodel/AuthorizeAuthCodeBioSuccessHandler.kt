package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.model.BioResponse

// Posts a success BioResponse, or a failure BioResponse for a response that is not a success.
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
        // basAuthCode has already reported the push approved and shown the success state.
        viewModel.bioResponse.setValue(BioResponse("success"))
    }
}

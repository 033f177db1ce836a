package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.ras.utils.RasPrefs
import com.valsaro.remmodule.GenerateRemReport
import operations.AsdkOperation

// Builds the request that validates the push request id for the captured
// deep-link URL. Sets the REM login id before firing.
internal class ValidatePushRequestIdRequest(
    private val viewModel: PushBioConfirmationViewModel,
    private val deepLinkUrl: String
) : Function1<String, AsdkOperation<*>> {
    override fun invoke(lDat: String): AsdkOperation<*> {
        val reportParams = GenerateRemReport.getPrimaryAppParams("bio_push")
        val userId = RasPrefs.instance.readString("com.valsaro.userId")
        // The login id is set before the request so the REM report carries the stored user id.
        reportParams.setLOGINID(userId)
        // The DAT token and the captured deep-link URL go with the request.
        return viewModel.controller.validatePushRequestId(lDat, deepLinkUrl)
    }
}

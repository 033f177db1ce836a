package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.ras.utils.RasPrefs
import com.valsaro.remmodule.GenerateRemReport
import operations.AsdkOperation

// Sets the REM login id, then requests the BAS auth code with the DAT token.
internal class AuthorizeAuthCodeBioBasRequest(
    private val viewModel: PushBioAuthenticationViewModel
) : Function1<String, AsdkOperation<*>> {
    override fun invoke(datToken: String): AsdkOperation<*> {
        val reportParams = GenerateRemReport.getPrimaryAppParams("bio_push")
        val userId = RasPrefs.instance.readString("com.valsaro.userId")
        // The login id is set before the BAS call so the REM report for this flow carries the
        // stored user id.
        reportParams.setLOGINID(userId)

        // The auth code is requested for the UUID the view model holds at call time.
        return viewModel.basAuthCode(viewModel.getCurrentUuid(), datToken)
    }
}

/*
 * Receives the DAT token as lDat and returns the controller's update-status operation, sending the
 * status given at construction unchanged.
 */
package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl
import com.valsaro.ras.utils.RasPrefs
import com.valsaro.remmodule.GenerateRemReport
import operations.AsdkOperation

// Builds the final update-status request from the auth code, the DAT params
// and the controller, after turning progress off.
internal class UpdatePushStatusRequest(
    private val viewModel: PushBioAuthenticationViewModel,
    private val status: String
) : Function1<String, AsdkOperation<*>> {
    override fun invoke(lDat: String): AsdkOperation<*> {
        viewModel.inProgress.postValue(false)
        val reportParams = GenerateRemReport.getPrimaryAppParams("bio_push")
        val userId = RasPrefs.instance.readString("com.valsaro.userId")
        reportParams.setLOGINID(userId)

        // controller and datParams must be non-null or !! throws; the controller must also be a
        // PushAuthControllerImpl or the cast throws.
        val controller = viewModel.controller!! as PushAuthControllerImpl
        val authCode = viewModel.authCodeValue
        val params = viewModel.datParams!!
        // A missing trans_id gives a null txnId, while a non-String value makes the cast throw.
        val txnId = params["trans_id"] as String?
        return controller.updatePushStatus(status, authCode, txnId, "", lDat)
    }
}

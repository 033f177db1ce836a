/*
 * The failure response goes through responseHolder before handlePushResponse applies it, so
 * observers and the handler see the same value. The DAT for the REM report comes from the agent
 * passed in, not from the view model.
 */
package com.valsaro.pushhandlersdk.viewmodel

import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.datsdk.DatSdkAgent
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pushhandlersdk.model.PushRequestResponse
import com.valsaro.remmodule.GenerateRemReport
import java.util.Calendar
import java.util.TimeZone

// Error handler for validate-push-request: posts and applies a failure
// response, exposes the message and records the failure REM row and report.
internal class ValidatePushRequestErrorHandler(
    private val viewModel: PushBioConfirmationViewModel,
    private val agent: DatSdkAgent
) : Function1<Throwable, Unit> {
    override fun invoke(throwable: Throwable) {
        AsdkLog.i("Info ==> %s", throwable)
        viewModel.inProgress.setValue(false)
        viewModel.responseHolder.setValue(PushRequestResponse("failure"))
        // Reads back the value just set; the !! and cast rely on the holder returning that
        // PushRequestResponse.
        val response = viewModel.responseHolder.getValue()!! as PushRequestResponse
        viewModel.handlePushResponse(response)
        // A null message leaves status unchanged, and no failure state is shown here beyond what
        // handlePushResponse does.
        throwable.message?.let { viewModel.status.setValue(it) }

        val sessionAction = SessionAction.Builder().also {
            GenerateRemReport.handleCheckedException(it, throwable, systemOrCachedTimeInGmt(), "bio_push")
        }.build()
        // With a null activity, ?. passes a null context on to GenerateRemReport.
        GenerateRemReport.addSessionAction(viewModel.activity?.applicationContext, sessionAction, "bio_push")
        GenerateRemReport.generateRemReport(viewModel.activity?.applicationContext, agent.currentDat, "bio_push")
    }

    // Network or cached time, read through a GMT calendar.
    private fun systemOrCachedTimeInGmt(): Long {
        // A time zone changes only the calendar's fields, not its instant, so the result equals
        // getSystemOrCachedTime(); 1000 ms in gives 1000 ms out.
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("GMT")
        calendar.timeInMillis = NetworkTime.getInstance().getSystemOrCachedTime()
        return calendar.time.time
    }
}

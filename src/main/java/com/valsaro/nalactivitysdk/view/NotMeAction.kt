/*
 * Handles a "not me" tap by resetting the login form for a different user. The username is cleared
 * and made editable, the fingerprint and stay-logged-in controls are hidden and unchecked, and the
 * shared not-me flag is set. The action then builds an analytics click event, sets the view
 * model's view mode and adds a "not_me" session action to a report. The form is reset before the
 * try block, so the reset holds even if reporting fails.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import app.auth.SilentLoginViewModel
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.nalactivitysdk.NALActivity
import com.valsaro.nalactivitysdk.models.NalView
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.ras.model.UserInfo
import com.valsaro.remmodule.GenerateRemReport

internal class NotMeAction(
    private val nalViewModel: SilentLoginViewModel,
    private val userInfo: UserInfo,
    private val isAuthCode: Boolean,
    private val username: MutableState<String>,
    private val isUsernameEnabled: MutableState<Boolean>,
    private val showUseFingerPrintAndStayLoggedIn: MutableState<Boolean>,
    private val enableCheckUseFingerPrint: MutableState<Boolean>,
    private val toggleCheckUseFingerPrint: MutableState<Boolean>,
    private val showUseFingerprint: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        this.username.value = ""
        this.isUsernameEnabled.value = true
        this.showUseFingerPrintAndStayLoggedIn.value = false
        this.enableCheckUseFingerPrint.value = false
        this.toggleCheckUseFingerPrint.value = false
        this.showUseFingerprint.value = false
        TmoAnalytics
            .buttonClickEvent("NotMe", "page", "NAL")
            .componentId(SilentLoginViewModel::class.java.name)
            .build()
        RunTimeVariables.getInstance().isNotMeUser = true
        // NALActivity.nalView is shared static state. It is created here when null, so setViewMode
        // gets an instance.
        if (NALActivity.nalView == null) {
            NALActivity.nalView = NalView()
        }
        try {
            nalViewModel.setViewMode(NALActivity.nalView, userInfo)
            val sessionAction = SessionAction.Builder()
                .addExtraAction(Pair("actionName", "not_me"))
                .addTimestamp(
                    "actionStartTime",
                    NetworkTime.getInstance().getSystemOrCachedTime()
                )
                .build()
            // The report is tagged "auth_code" or "access_token" depending on isAuthCode.
            GenerateRemReport.addSessionAction(
                nalViewModel.appContext,
                sessionAction,
                if (isAuthCode) "auth_code" else "access_token"
            )
        } catch (e: ASDKException) {
            // Only ASDKException is caught and logged; any other exception reaches the caller.
            AsdkLog.e(e, "Could not share not me rem action")
        }
    }
}

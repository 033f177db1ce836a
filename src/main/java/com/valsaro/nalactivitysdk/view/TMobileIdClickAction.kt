/*
 * Starts a biometric login for the trimmed username and records analytics for it. The OAuth map is
 * edited in place before the view model call, so the caller's map keeps login_hint and display
 * afterwards.
 */
package com.valsaro.nalactivitysdk.view

import app.auth.SilentLoginViewModel
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics

class TMobileIdClickAction(
    private val mutableOauthParams: MutableMap<String, String>,
    private val username: String,
    private val initialDisplay: String,
    private val nalViewModel: SilentLoginViewModel,
    private val isAuthCode: Boolean,
    private val componentId: String
) : () -> Unit {
    override fun invoke() {
        mutableOauthParams["login_hint"] = username.trim().toString()
        // An empty initialDisplay removes any earlier display entry, so a value left from a
        // previous click does not carry over; whitespace alone counts as non-empty.
        if (initialDisplay != "") {
            mutableOauthParams["display"] = initialDisplay
        } else {
            mutableOauthParams.remove("display")
        }
        nalViewModel.biometricLogin(
            username.trim(),
            mutableOauthParams,
            isAuthCode
        )
        TmoAnalytics.buttonClickEvent("CreateTMOID","page", "NAL")
            .componentId(componentId)
            .urlDestination("url")
            .pageDestination("SignUpScreen").build()

        // The label comes from the global RunTimeVariables flag, not from the isAuthCode field
        // passed above.
        if (RunTimeVariables.getInstance().isAuthCode) {
            TmoAnalytics.userLoginAttempt("Login","Auth Code Sign Up").build()
        } else {
            TmoAnalytics.userLoginAttempt("Login","Access Token Sign Up").build()
        }
    }

}

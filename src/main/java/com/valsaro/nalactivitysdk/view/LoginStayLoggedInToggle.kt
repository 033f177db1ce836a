/*
 * Used as a (Boolean) -> Unit callback for the stay-logged-in switch. It stores the new value in
 * the Compose state, sends a switch analytics event with that value and the context's class name,
 * and then copies the value into the RunTimeVariables singleton's isKeepMeLogin.
 */
package com.valsaro.nalactivitysdk.view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics

class LoginStayLoggedInToggle(
    private val context: Context,
    private val toggleCheckStayLogIn: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        toggleCheckStayLogIn.value = value
        TmoAnalytics.switchClickEvent(
            "switch",
            "StayLoggedIn",
            "page",
            toggleCheckStayLogIn.value,
            "NAL"
        ).componentId(context::class.java.name).build()
        RunTimeVariables.getInstance().isKeepMeLogin = toggleCheckStayLogIn.value
    }
}

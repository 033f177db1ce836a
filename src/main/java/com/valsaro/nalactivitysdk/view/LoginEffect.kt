/*
 * Registers observers on the view model's LiveData streams that copy each emitted value into the
 * Compose MutableState objects passed in, or start logins, fallback dialogs, alerts and analytics
 * events. Each observer is bound to lifecycleOwner, so it only receives values while that owner is
 * active and is removed when the owner is destroyed. rememberMe and biometricEnabled are used as
 * one-shot triggers: each handles a true value and then sets itself back to false. Each call
 * registers a new set of observers, so calling it twice runs every handler twice per emission.
 */
package com.valsaro.nalactivitysdk.view

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.auth.LinkState
import app.auth.SilentLoginViewModel
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.ras.utils.RasPrefs
import kotlinx.coroutines.CoroutineScope

/** Preference key and analytics name of the "use fingerprint" switch. */
private const val USE_FINGERPRINT = "UseFingerprint"

/**
 * Binds the view model's LiveData streams to the login screen's Compose state.
 */
suspend fun CoroutineScope.observeLoginState(
    nalViewModel: SilentLoginViewModel,
    lifecycleOwner: LifecycleOwner,
    isSignInButtonEnabled: MutableState<Boolean>,
    showEmailSignUpFlow: MutableState<Boolean>,
    showSignUp: MutableState<Boolean>,
    isAuthCode: Boolean,
    oauthParams: Map<String, String>,
    username: MutableState<String>,
    context: Context,
    nalPref: RasPrefs,
    password: MutableState<String>,
    isFallbackLogin: Boolean,
    isUsernameEnabled: MutableState<Boolean>,
    notMeText: MutableState<LinkState>,
    showUseFingerprint: MutableState<Boolean>,
    enableCheckUseFingerPrint: MutableState<Boolean>,
    toggleCheckUseFingerPrint: MutableState<Boolean>,
    toggleCheckStayLogIn: MutableState<Boolean>,
    showUserId: MutableState<Boolean>,
    showKlmi: MutableState<Boolean>
) {
    // The input error event (loadingStopped: a refused input, or the end of loading) is written
    // straight into the sign-in button's enabled state, which the button's tap turned off;
    // showUserIdVisible below writes the same state, so whichever emits last wins.
    nalViewModel.loadingStopped.observe(lifecycleOwner, Observer<Any> { isSignInButtonEnabled.value = it as Boolean })
    nalViewModel.showEmailSignup.observe(lifecycleOwner, Observer {
        showEmailSignUpFlow.value = it
    })
    nalViewModel.showSignup.observe(lifecycleOwner, Observer {
        showSignUp.value = it
    })

    // Actions posted by the view model or NALActivity (a JSON payload with web_view_url) run in
    // the server-action web flow.
    nalViewModel.navigateAction.observe(lifecycleOwner, Observer<String>(
        LoginOnWebAction(nalViewModel, isAuthCode, oauthParams, username)
    ))

    // Both server errors and pending actions open the fallback dialog with the username and
    // password read at the moment of the event. Only the first argument differs: false here and
    // true for pendingAction.
    nalViewModel.serverErrorEvent.observe(lifecycleOwner, Observer {
        showFallbackLoginDialog(
            false,
            context,
            nalPref,
            nalViewModel,
            username.value,
            password.value,
            oauthParams as MutableMap<String?, String?>
        )
    })

    nalViewModel.pendingAction.observe(lifecycleOwner, {
        showFallbackLoginDialog(
            true,
            context,
            nalPref,
            nalViewModel,
            username.value,
            password.value,
            oauthParams as MutableMap<String?, String?>
        )
    })

    // A null or empty message is only logged. Any other message opens an alert, and the lambda
    // passed to showAlert clears the password state.
    nalViewModel.errorMessage.observe(lifecycleOwner) {
        AsdkLog.d("dialogErrorMessage: $it")
        if (!it.isNullOrEmpty()) {
            showAlert(it, context) {
                password.value = ""
            }
        }
    }

    // A true value logs in with trimmed credentials. For example, " bob " is sent as "bob".
    // Fallback logins go through loginWithCredentials instead of login.
    nalViewModel.rememberMe.observe(lifecycleOwner) {
        if (it) {
            if (!isFallbackLogin) {
                nalViewModel.login(username.value.trim(), password.value.trim(),isAuthCode,oauthParams)
            } else {
                nalViewModel.loginWithCredentials(
                    username.value.trim(),
                    password.value.trim(),
                    isAuthCode,
                    oauthParams
                )
            }
            // Resetting to false stops a later redelivery of the last value, such as when the
            // owner becomes active again, from logging in a second time. The false emission this
            // causes is skipped by the if (it) guard.
            nalViewModel.rememberMe.value = false
        }
    }
    nalViewModel.biometricEnabled.observe(lifecycleOwner) {
        if (it) {
            // `this` is the CoroutineScope receiver, so its class name is used as the analytics
            // component id.
            val componentId = this::class.java.name
            // This path always uses login, whatever the value of isFallbackLogin.
            nalViewModel.login(username.value.trim(), password.value.trim(),isAuthCode,oauthParams)
            TmoAnalytics.buttonClickEvent(
                "Fingerprint Id",
                "page",
                "NAL"
            ).pageDestination("Bio Reg")
                .componentId(componentId)
                .build()
            nalViewModel.biometricEnabled.value = false
        }
    }

    // A user id is applied only to an empty username, so text the user already typed is never
    // replaced. For example, with username "" and emission "abc", the username becomes "abc" and
    // the field is disabled. With username "x", the emission is ignored.
    nalViewModel.userIdText.observe(lifecycleOwner, Observer(function = {
        if (!it.isNullOrEmpty() && username.value.isEmpty()) {
            username.value = it
            isUsernameEnabled.value = false
        }
    }))

    nalViewModel.linkState.observe(
        lifecycleOwner,
        Observer(function = {
            notMeText.value = it
        })
    )

    nalViewModel.configLoaded.observe(
        lifecycleOwner,
        Observer(function = {
            showUseFingerprint.value = it
        })
    )

    // The fingerprint checkbox's enabled flag always follows the trust status. The checked state
    // changes only when the stored preference is already on.
    nalViewModel.trustedDevice.observe(
        lifecycleOwner,
        Observer(function = {
            enableCheckUseFingerPrint.value = it
            if (nalPref.readBoolean(USE_FINGERPRINT, false)) {
                toggleCheckUseFingerPrint.value = it
                // When trust is lost, the stored preference is cleared and a switch-off event is
                // sent. Later emissions then skip this block until the preference is written as
                // true again.
                if (!it) {
                    nalPref.writeBoolean(USE_FINGERPRINT, false)
                    TmoAnalytics.switchClickEvent(
                        "switch", USE_FINGERPRINT, "page", false, "NAL"
                    ).componentId(this::class.java.name).build()
                }
            }
        })
    )

    nalViewModel.showUserIdVisible.observe(
        lifecycleOwner,
        Observer {
            isSignInButtonEnabled.value = it
        })
    // The showBackButton and showNotMe values are copied unchanged into showUserId and showKlmi.
    nalViewModel.showBackButton.observe(lifecycleOwner, Observer(function = {
        showUserId.value = it
    }))

    nalViewModel.showNotMe.observe(lifecycleOwner, Observer(function = {
        showKlmi.value = it
    }))
}

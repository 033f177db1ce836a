/*
 * Re-enables the sign-in button when an activity result arrives, whatever its result code or data.
 */
package com.valsaro.nalactivitysdk.view

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

class EnrollBiometricResultHandler(private val isSignInButtonEnabled: MutableState<Boolean>) :
    (ActivityResult) -> Unit {
    override fun invoke(it: ActivityResult) {
        isSignInButtonEnabled.value = true
    }
}

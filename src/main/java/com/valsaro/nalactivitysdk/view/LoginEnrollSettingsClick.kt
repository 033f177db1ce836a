/*
 * Handles the Settings choice of the fingerprint setup dialog by logging the click, opening
 * biometric enrollment settings, then hiding the dialog.
 */
package com.valsaro.nalactivitysdk.view

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics

internal class LoginEnrollSettingsClick(
    private val enrollBiometricRequestLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val openDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The alert title and label Settings identify this click; the value returned by build() is
        // dropped.
        TmoAnalytics.alertClickEvent("Setup Fingerprint on your device first","Settings","page", "NAL").build()
        openBiometricEnrollSettings(enrollBiometricRequestLauncher)
        openDialog.value = false
    }
}

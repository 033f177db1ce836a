/*
 * Handles the Later choice of the fingerprint setup dialog by logging the click with label Later,
 * then hiding the dialog without opening settings.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics

class LoginLaterClick(private val openDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        TmoAnalytics.alertClickEvent("Setup Fingerprint on your device first","Later","page", "NAL"
        ).build()
        openDialog.value = false
    }

}

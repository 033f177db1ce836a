/*
 * Sets the error popup to shown when invoked, but only while stay-logged-in is disabled and the
 * fingerprint toggle reads as true; otherwise it changes nothing.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class FingerprintErrorPopupAction(
    private val stayLoggedInEnabled:Boolean,
    private val toggleCheckUseFingerPrint:MutableState<Boolean>,
    private val showErrorPopup:MutableState<Boolean>
) :Function0<Unit>{
    override fun invoke() {
        if (!stayLoggedInEnabled) {
            if (getBooleanState(toggleCheckUseFingerPrint)) {
                showErrorPopup.value = true
            }
        }
    }
}

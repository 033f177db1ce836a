/*
 * Handles a change of the fingerprint switch by storing the new value and then always clearing the
 * stay-logged-in switch and hiding the error popup.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

internal class FingerprintToggleAction(
    private val toggleCheckUseFingerPrint:MutableState<Boolean>,
    private val toggleCheckStayLogIn:MutableState<Boolean>,
    private val showErrorPopup: MutableState<Boolean>
) :Function1<Boolean,Unit>{
    override fun invoke(it: Boolean) {
        toggleCheckUseFingerPrint.value = it
        toggleCheckStayLogIn.value = false
        showErrorPopup.value = false
    }
}

/*
 * Hides the dialog by setting its shared visibility state to false.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState

class LoginDismissClick(private val openDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        openDialog.value = false
    }
}

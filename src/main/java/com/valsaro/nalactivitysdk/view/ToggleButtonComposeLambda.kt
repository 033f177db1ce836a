/*
 * Binds a label, checked and enabled flags, and a change callback to ToggleButton, drawing it
 * whenever invoked in composition.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable

class ToggleButtonComposeLambda(
    private val label: String,
    private val isChecked: Boolean,
    private val isEnabled: Boolean,
    private val onCheckedChange: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        ToggleButton(label, isChecked, isEnabled, onCheckedChange)
    }
}

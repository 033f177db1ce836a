package com.valsaro.core.designsystem.view.button

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Filled primary button of the design system. */
@Composable
fun TMOPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enable: Boolean = true
) {
    Button(onClick = onClick, modifier = modifier, enabled = enable) {
        Text(text = text)
    }
}

package com.valsaro.core.designsystem.view.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** A dialog button: its label and what a tap does. */
class TMODialogAction(val text: String, val onClick: () -> Unit)

/** Alert dialog with a title, optional subtitle, a primary and an optional secondary action. */
@Composable
fun TMODialog(
    title: String,
    primaryAction: TMODialogAction,
    onDismissRequest: () -> Unit,
    subtitle: String? = null,
    secondaryAction: TMODialogAction? = null
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(text = title) },
        text = subtitle?.let { { Text(text = it) } },
        confirmButton = {
            TextButton(onClick = primaryAction.onClick) { Text(text = primaryAction.text) }
        },
        dismissButton = secondaryAction?.let {
            { TextButton(onClick = it.onClick) { Text(text = it.text) } }
        }
    )
}

/*
 * Holds the arguments for a ClickableText call and forwards them unchanged when invoked as a
 * composable, so the call can be passed around as an object.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.valsaro.core.designsystem.view.link.TMOLinkColorScheme

class ClickableTextContent(
	private val text: String,
	private val modifier: Modifier,
	private val colorScheme: TMOLinkColorScheme,
	private val onClick: () -> Unit
) {
	@Composable
	operator fun invoke() {
		ClickableText(
			text = text,
			modifier = modifier,
			linkColorScheme = colorScheme,
			onClick = onClick
		)
	}
}

/*
 * Renders a text string as a 16sp label in one color, inside a box padded 24dp on every side and
 * aligned to its top start.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsaro.core.designsystem.theme.TMOTheme

class ClickableTextLabel(
	private val text: String,
	// null falls back to the theme's grayscale900 brand color
	private val textColor: Color? = null
) {
	@Composable
	operator fun invoke() {
		val color = textColor ?: TMOTheme.colors.brand.grayscale900

		// The whole text is one span, so the color and size apply to every character; an empty
		// text gives an empty label.
		val annotatedString = buildAnnotatedString {
			withStyle(
				style = SpanStyle(
					color = color,
					fontSize = 16.sp
				)
			) {
				append(text = text)
			}
		}

		// Padding sits on the box, so the label's size grows by 48dp in each dimension around the
		// text.
		Box(
			modifier = Modifier
				.padding(24.dp),
			contentAlignment = Alignment.TopStart
		) {
			Text(annotatedString)
		}
	}
}

/*
 * Draw callback that paints a red circle of radius 15 pixels at the draw scope's center.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

object ErrorPopupDrawBehind : (DrawScope) -> Unit {
	override fun invoke(drawScope: DrawScope) {
		drawScope.drawCircle(Color.Red, radius = 15f)
	}
}

/*
 * Draws a horizontal line across the full width of the draw area, just below its bottom edge, on
 * the platform canvas, with colour and thickness set at construction.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp

private class DrawUnderline(
    private val offsetY: Dp,
    private val color: Color,
    private val strokeWidth: Dp
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val underlinePaint = Paint().asFrameworkPaint().apply {
            this.color = this@DrawUnderline.color.toArgb()
            // Dp values need the draw scope's density to become pixels; 2dp at density 3 gives a
            // 6px stroke, and the same conversion places the line at height plus offset.
            this.strokeWidth = drawScope.run { this@DrawUnderline.strokeWidth.toPx() }
        }
        drawScope.drawContext.canvas.nativeCanvas.drawLine(
            0F,
            drawScope.size.height + drawScope.run { offsetY.toPx() },
            drawScope.size.width,
            drawScope.size.height + drawScope.run { offsetY.toPx() },
            underlinePaint
        )
    }
}

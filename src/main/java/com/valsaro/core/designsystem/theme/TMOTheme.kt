package com.valsaro.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Brand colours the SDK screens read from the theme. */
class TMOBrandColors(
    val magenta: Color = Color(0xFFE20074),
    val grayscale700: Color = Color(0xFF4D4D4D),
    val grayscale900: Color = Color(0xFF1A1A1A)
)

class TMOColors(val brand: TMOBrandColors = TMOBrandColors())

class TMOTypes(
    val headlineXsExtraStrong: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp)
)

class TMOSpacing(
    val size4: Dp = 4.dp,
    val size8: Dp = 8.dp,
    val size16: Dp = 16.dp,
    val size24: Dp = 24.dp
)

/** Design tokens of the T-Mobile design system. */
object TMOTheme {
    val colors: TMOColors = TMOColors()
    val types: TMOTypes = TMOTypes()
    val spacing: TMOSpacing = TMOSpacing()
}

/** Material 3 theme with magenta as the primary colour; [darkTheme] picks the dark scheme. */
@Composable
fun TMOThemeMagenta(darkTheme: Boolean, content: @Composable () -> Unit) {
    val magenta = TMOTheme.colors.brand.magenta
    val scheme = if (darkTheme) darkColorScheme(primary = magenta) else lightColorScheme(primary = magenta)
    MaterialTheme(colorScheme = scheme, content = content)
}

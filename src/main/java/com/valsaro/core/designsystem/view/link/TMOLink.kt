package com.valsaro.core.designsystem.view.link

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import com.valsaro.core.designsystem.theme.TMOTheme

/** Colour of a link: plain dark grey or the brand magenta. */
enum class TMOLinkColorScheme {
    MONOCHROME,
    BRANDED
}

/** Underlined clickable text. */
@Composable
fun TMOLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    linkColorScheme: TMOLinkColorScheme = TMOLinkColorScheme.MONOCHROME
) {
    val brand = TMOTheme.colors.brand
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick),
        color = if (linkColorScheme == TMOLinkColorScheme.BRANDED) brand.magenta else brand.grayscale900,
        textDecoration = TextDecoration.Underline
    )
}

/*
 * Toolbar styling options that default to the library's color and its close and back icons, with
 * flags for showing and customizing the toolbar.
 */
package com.valsaro.commonssdk.models

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.Keep

import com.velledex.cacheengine.R

@Keep
data class CustomToolbar(
    @ColorRes val color: Int = R.color.asdk_toolbar_color,
    @DrawableRes val closeIconDrawable: Int = R.drawable.ic_asdk_toolbar_close,
    @DrawableRes val backIconDrawable: Int = R.drawable.ic_asdk_toolbar_back,
    val visibility: Boolean = true,
    val customize: Boolean = true
)

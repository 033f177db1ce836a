/*
 * Mounts the login screen into a given ComposeView by passing every argument, in order, to the
 * Login composable inside the TMOThemeMagenta theme; the JvmName lets Java callers reach it as
 * JetPackUtils.setContent.
 */
@file:JvmName("JetPackUtils")

package com.valsaro.nalactivitysdk.util

import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentManager
import app.auth.NalBottomSheetClick
import app.auth.SilentLoginViewModel
import com.valsaro.core.designsystem.theme.TMOThemeMagenta
import com.valsaro.nalactivitysdk.view.Login
import com.valsaro.ras.model.UserInfo
import com.valsaro.ras.utils.RasPrefs

/**
 * Composition begins once the view is attached to a window or composed explicitly.
 */
internal fun setContent(
    composeView: ComposeView, nalViewModel: SilentLoginViewModel, userInfo: UserInfo,
    isFallbackLogin: Boolean, isAuthCode: Boolean, oauthParams: MutableMap<String?, String?>, initialDisplay: String,
    nalPref: RasPrefs, nalBottomSheetClick: NalBottomSheetClick, supportFragmentManger: FragmentManager

) = composeView.setContent {
    TMOThemeMagenta(false) {
        // Arguments are positional, so their order must track Login's parameter list.
        Login(
            nalViewModel,
            userInfo,
            isFallbackLogin,
            isAuthCode,
            oauthParams,
            initialDisplay,
            nalPref,
            nalBottomSheetClick,
            supportFragmentManger,
        )
    }
}

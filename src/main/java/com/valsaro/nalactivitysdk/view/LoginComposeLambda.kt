/*
 * Captures the Login composable's arguments at construction and passes them through unchanged each
 * time it is invoked inside composition.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentManager
import app.auth.SilentLoginViewModel
import app.auth.NalBottomSheetClick
import com.valsaro.ras.model.UserInfo
import com.valsaro.ras.utils.RasPrefs

internal class LoginComposeLambda(
    private val nalViewModel: SilentLoginViewModel,
    private val userInfo: UserInfo?,
    private val isFallbackLogin: Boolean,
    private val isAuthCode: Boolean,
    private val oauthParams: Map<String, String>?,
    private val initialDisplay: String,
    private val nalPref: RasPrefs,
    private val nalBottomSheetClick: NalBottomSheetClick,
    private val supportFragmentManager: FragmentManager
) {
    @Composable
    operator fun invoke() {
        // userInfo and oauthParams must be non-null, or invocation throws; the map is cast to a
        // nullable-keyed MutableMap, so Login gets the same map object and any change it makes
        // lands in the caller's map.
        Login(
            nalViewModel,
            userInfo!!,
            isFallbackLogin,
            isAuthCode,
            oauthParams as MutableMap<String?, String?>,
            initialDisplay,
            nalPref,
            nalBottomSheetClick,
            supportFragmentManager
        )
    }
}

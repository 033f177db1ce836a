/*
 * Handles the login button. It disables the button, hides the keyboard and logs a click. Then it
 * either continues a fingerprint login, runs a credential login or, for valid credentials, offers
 * fingerprint setup in a bottom sheet. The offer is held back while the saved "maybe later" time
 * is newer than the configured number of days, measured against network time.
 */
package com.valsaro.nalactivitysdk.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextInputService
import androidx.fragment.app.FragmentManager
import app.auth.NalBottomSheetClick
import app.auth.SilentLoginViewModel
import android.content.Context
import com.valsaro.commonssdk.CommonConstants
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.utils.BasUtils
import com.valsaro.nalactivitysdk.NALFingerprintBottomSheet
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.ras.utils.RasPrefs

internal class LoginButtonAction (
    private val nalPref: RasPrefs,
    private val keyboardController:TextInputService?,
    private val context:Context,
    private val nalViewModel: SilentLoginViewModel,
    private val nalBottomSheetClick: NalBottomSheetClick,
    private val supportFragmentManger: FragmentManager,
    private val sdk_nal_try_fingerprint:String,
    private val openDialog: MutableState<Boolean>,
    private val isAuthCode :Boolean,
    private val oauthParams:Map<String,String>,
    private val isFallbackLogin:Boolean,
    private val isSignInButtonEnabled: MutableState<Boolean>,
    private val showUseFingerprint:MutableState<Boolean>,
    private val toggleCheckUseFingerPrint:MutableState<Boolean>,
    private val username:MutableState<String>,
    private val password:MutableState<String>
) :Function0<Unit>{
    override fun invoke() {
        // The button is disabled first on every path, and this method never enables it again.
        isSignInButtonEnabled.value = false
        // configured number of days converted to milliseconds
        val checkBioTimeStamp = RunTimeVariables.getInstance().donotShowBioInterruptScreen * CommonConstants.DAY_TO_MILLISECONDS
        // This is 0 when no "maybe later" time was saved, so the elapsed time equals the whole
        // current time and passes any shorter window.
        val previousTimeStamp = nalPref.readLong("com.valsaro.bioMaybeLater_timestamp", 0)
        val currentTimeStamp = getNetworkTime()
        keyboardController?.hideSoftwareKeyboard()
        TmoAnalytics.buttonClickEvent("Login", "page", "NAL")
            .componentId(context::class.java.name)
            .build()
        // The offer is skipped when it is hidden, when the fingerprint toggle is on, or when the
        // window has not passed. For example, with 7 days configured and "maybe later" chosen 3
        // days ago, 3 < 7, so the normal login runs.
        if (!showUseFingerprint.value || getBooleanState(toggleCheckUseFingerPrint) || currentTimeStamp - previousTimeStamp < checkBioTimeStamp) {
            if (getBooleanState(toggleCheckUseFingerPrint)) {
                // With enrolled biometrics this signals loggingIn. Without them it raises
                // openDialog and starts no login.
                if (BasUtils.isBioEnrolled()) {
                    nalViewModel.loggingIn.postValue(true)
                } else {
                    openDialog.value = true
                }
            } else {
                nalViewModel.showSkip.postValue(false)
                // A fallback login calls loginWithCredentials and any other login calls login.
                // Both get the trimmed username and password.
                if (isFallbackLogin == true) {
                    nalViewModel.loginWithCredentials(
                        username.value.trim(),
                        password.value.trim(),
                        isAuthCode,
                        oauthParams
                    )
                } else {
                    nalViewModel.login(
                        username.value.trim(),
                        password.value.trim(),
                        isAuthCode,
                        oauthParams
                    )
                }
            }
        } else if (nalViewModel.validateCredentials(
                username.value.trim(),
                password.value.trim()
            )
        ) {
            // The offer is shown only when validateCredentials accepts the trimmed input. On
            // rejection nothing further happens here, and the button stays disabled.
            NALFingerprintBottomSheet(nalBottomSheetClick).show(
                supportFragmentManger,
                "NALFingerprintBottomSheet"
            )
            TmoAnalytics.alertView("Tired of passwords?")
                .alertMessage(sdk_nal_try_fingerprint)
                .setPageId("NAL")
                .build()
        }
    }
}

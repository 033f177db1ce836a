/*
 * Lays out the sign-in form inside a caller's ColumnScope: an optional username field, a password
 * field, optional keep-logged-in and fingerprint toggles, an error popup, the sign-in button and a
 * help link. Every value comes from MutableState holders passed to the constructor, so a write
 * from the updaters, toggle actions or LoginButtonAction recomposes the form. The checked and
 * enabled states of the toggles are not stored; they are worked out again on each composition from
 * the username, password and fingerprint states. Content must be called from a composable running
 * in a ColumnScope.
 */
package com.valsaro.nalactivitysdk.view

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentManager
import app.auth.NalBottomSheetClick
import app.auth.SilentLoginViewModel
import com.valsaro.core.designsystem.view.link.TMOLinkColorScheme
import com.valsaro.ras.utils.RasPrefs
import com.velledex.cacheengine.R

/**
 * Keeps no state of its own; the caller owns every MutableState. The remember calls below are
 * keyed on these objects, so passing new instances creates new callbacks.
 */
internal class LoginColumnContent(
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val toggleCheckUseFingerPrint: MutableState<Boolean>,
    private val toggleCheckStayLogIn: MutableState<Boolean>,
    private val showErrorPopup: MutableState<Boolean>,
    private val showUserId: MutableState<Boolean>,
    private val isUsernameEnabled: MutableState<Boolean>,
    private val showUseFingerPrintAndStayLoggedIn: MutableState<Boolean>,
    private val showKlmi: MutableState<Boolean>,
    private val context: Context,
    private val showUseFingerprint: MutableState<Boolean>,
    private val enableCheckUseFingerPrint: MutableState<Boolean>,
    private val isSignInButtonEnabled: MutableState<Boolean>,
    private val nalPref: RasPrefs,
    private val keyboardController: TextInputService?,
    private val nalViewModel: SilentLoginViewModel,
    private val nalBottomSheetClick: NalBottomSheetClick,
    private val supportFragmentManger: FragmentManager,
    private val sdk_nal_try_fingerprint: String,
    private val openDialog: MutableState<Boolean>,
    private val isAuthCode: Boolean,
    private val oauthParams: Map<String, String>,
    private val isFallbackLogin: Boolean
) {

    @Composable
    fun ColumnScope.Content() {
        // The inner column gives the fields and button 16dp padding. The help link and the final
        // spacer sit outside it, in the caller's column.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //UserId Input Field
            if (showUserId.value) {
                // Remember is keyed on the username state, so one updater is kept across
                // recompositions and the field gets a stable callback while the same state object
                // is passed.
                InputUsername(
                    username.value,
                    isUsernameEnabled.value,
                    remember(username) { LoginUsernameUpdater(username) }
                )
            }
            // This spacer is emitted even when the username field is hidden.
            Spacer(modifier = Modifier.height(7.dp))
            //Password Input Field
            InputPassword(
                password.value,
                remember(password) { LoginPasswordUpdater(password) }
            )
            Spacer(modifier = Modifier.height(14.dp))
            //FingerPrint and KeepLoggedIn Toggle
            if (showUseFingerPrintAndStayLoggedIn.value) {
                //Staylogged In toggle button
                if (showKlmi.value) {
                    // The keep-logged-in toggle is usable only when both fields are non-empty and
                    // getBooleanState of the fingerprint toggle is false. For example, username
                    // "a" with password "" gives false.
                    val staySignEnabled =
                        username.value != "" && password.value != "" && !getBooleanState(
                            toggleCheckUseFingerPrint
                        )
                    Box(contentAlignment = Alignment.TopStart) {
                        // The checked value repeats the enable conditions, so the toggle shows as
                        // unchecked while it is disabled. It does so even if toggleCheckStayLogIn
                        // is still true, because that stored value is never cleared here.
                        ToggleButton(
                            stringResource(id = R.string.sdk_nal_keep_me_logged_in),
                            toggleCheckStayLogIn.value && !getBooleanState(
                                toggleCheckUseFingerPrint
                            ) && username.value != "" && password.value != "",
                            staySignEnabled,
                            LoginStayLoggedInToggle(
                                context,
                                toggleCheckStayLogIn
                            )
                        )
                        // Overlay that catches taps while the toggle is disabled
                        if (!staySignEnabled) {
                            // Sized to the toggle by matchParentSize, so it receives the taps the
                            // disabled toggle ignores. staySignEnabled is always false here, since
                            // this branch runs only in that case.
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .clickable(
                                        onClick = FingerprintErrorPopupAction(
                                            staySignEnabled,
                                            toggleCheckUseFingerPrint,
                                            showErrorPopup
                                        )
                                    )
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                }
                //Error popup for Staylogged In and Use Fingerprint Toggle
                ErrorPopup(
                    stringResource(id = R.string.error_popup_message),
                    showErrorPopup.value
                )
                //Use FingerPrint toggle button
                if (showUseFingerprint.value) {
                    val useFingerPrintEnabled =
                        stringResource(id = R.string.sdk_nal_use_fingerprint)
                    // && binds tighter than ||, so the toggle is checked in two cases:
                    // getBooleanState is true and both fields are filled, or the stored toggle and
                    // enableCheckUseFingerPrint are both true. For example, an empty username with
                    // both flags true still shows as checked.
                    val checkState = getBooleanState(toggleCheckUseFingerPrint) &&
                            username.value != "" && password.value != "" || toggleCheckUseFingerPrint.value && enableCheckUseFingerPrint.value
                    val enabled =
                        username.value != "" && password.value != "" || enableCheckUseFingerPrint.value //enabled when username and password are not empty, or the fingerprint check is enabled
                    ToggleButton(
                        useFingerPrintEnabled,
                        checkState,
                        enabled,
                        remember(toggleCheckUseFingerPrint, toggleCheckStayLogIn, showErrorPopup) {
                            // This action is kept across recompositions while the same three state
                            // objects are passed, so the toggle gets a stable callback.
                            FingerprintToggleAction(
                                toggleCheckUseFingerPrint,
                                toggleCheckStayLogIn,
                                showErrorPopup
                            )
                        }
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                }
            }
            //SignIn Button
            SignInButton(
                isSignInButtonEnabled.value,
                LoginButtonAction(
                    nalPref,
                    keyboardController,
                    context,
                    nalViewModel,
                    nalBottomSheetClick,
                    supportFragmentManger,
                    sdk_nal_try_fingerprint,
                    openDialog,
                    isAuthCode,
                    oauthParams,
                    isFallbackLogin,
                    isSignInButtonEnabled,
                    showUseFingerprint,
                    toggleCheckUseFingerPrint,
                    username,
                    password
                )
            )
        }
        //Need help login link
        ClickableText(
            text = stringResource(id = R.string.sdk_nal_need_help_login),
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            linkColorScheme = TMOLinkColorScheme.BRANDED,
            onClick = ForgotPasswordAction(this, nalViewModel, isAuthCode, oauthParams, username)
        )
        // This spacer follows the help link, which has its own 16dp side and bottom padding. The
        // link passes this, the ColumnScope receiver of Content, to ForgotPasswordAction.
        Spacer(modifier = Modifier.height(16.dp))
    }
}

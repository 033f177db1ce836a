/*
 * Builds a Jetpack Compose sign-in screen and the plain helpers it calls for sign-up, biometric
 * enrollment and alert dialogs. Login creates its state holders with remember and passes the same
 * MutableState objects to observeLoginState and to LoginColumnContent, so a write from either one
 * recomposes the card and the rows below it. Those rows show the sign-up text, the link and the
 * sign-up options according to state flags. startSignUp writes login_hint and display into an
 * oauth map, calls biometricLogin with it and sends analytics events. The dialog helpers run their
 * callbacks from the OK button, and the fallback dialog calls loginWithCredentials only while the
 * FALLBACK_LOGIN config service is enabled.
 */
package com.valsaro.nalactivitysdk.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentManager
import app.auth.LinkState
import app.auth.NalBottomSheetClick
import app.auth.SilentLoginViewModel
import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.core.designsystem.theme.TMOTheme
import com.valsaro.core.designsystem.view.button.TMOPrimaryButton
import com.valsaro.core.designsystem.view.dialog.TMODialog
import com.valsaro.core.designsystem.view.dialog.TMODialogAction
import com.valsaro.core.designsystem.view.input.basic.TMOPasswordField
import com.valsaro.core.designsystem.view.input.basic.TMOTextField
import com.valsaro.core.designsystem.view.link.TMOLink
import com.valsaro.core.designsystem.view.link.TMOLinkColorScheme
import com.valsaro.core.designsystem.view.toggle.TMOToggle
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.ras.model.UserInfo
import com.valsaro.ras.utils.RasPrefs
import com.velledex.cacheengine.R

@JvmField
val placeholder = 0

/** Current value of a Boolean Compose state. */
internal fun getBooleanState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Top-level font family built from a single bundled Roboto Black font resource, so every screen
 * that uses it shares one instance.
 */
val fontFamily = FontFamily(
    Font(R.font.asdk_roboto_black)
)

/**
 * The remembered flags survive recomposition but not a configuration change. At first both inputs
 * are enabled and empty, the error is hidden, and isRegister is true, so the sign-up text shows
 * until other code sets it false.
 */
@Composable
fun Login(
    nalViewModel: SilentLoginViewModel,
    userInfo: UserInfo,
    isSsoEnable: Boolean,
    isAddon: Boolean,
    oauthParams: MutableMap<String?, String?>,
    initialDisplay: String,
    nalPref: RasPrefs,
    nalBottomSheetClick: NalBottomSheetClick,
    supportFragmentManger: FragmentManager
) {
    val readOnlyUserName = remember { mutableStateOf(false) }
    val showError = remember { mutableStateOf(false) }
    val isUsernameEnabled = remember { mutableStateOf(true) }
    val isToggleChecked = remember { mutableStateOf(false) }
    val isSignInEnabled = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val isPasswordEnabled = remember { mutableStateOf(true) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    val lifecycleOwner = LocalLifecycleOwner.current
    val context:Context = LocalContext.current
    val textInputService = LocalTextInputService.current

    val isBiometricAvailable = remember { mutableStateOf(true) }
    val showSignUpOptions = remember { mutableStateOf(false) }
    val isRegister = remember { mutableStateOf(true) }
    val isLink = remember { mutableStateOf(LinkState(showLink = false)) }
    val showInputUsername = remember { mutableStateOf(true) }
    val showInputPassword = remember { mutableStateOf(true) }

    // toMutableMap builds a new copy on each recomposition. Click lambdas capture the copy from
    // their own composition, so startSignUp changes that copy and leaves the caller's oauthParams
    // untouched.
    val oauthParamsLive = oauthParams.toMutableMap()

    val showBiometricPromptPopup = remember { mutableStateOf(false) }

    // The callback sets isBiometricAvailable to true on any return from the settings screen,
    // whatever the result code, so the biometric option is offered again after the user leaves
    // settings.
    val enrollBiometricRequestLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        isBiometricAvailable.value = true
    }

   val trySetupText = stringResource(R.string.sdk_nal_try_fingerprint)

    // Keyed on Unit, so the observer starts once while Login stays in composition and is not
    // restarted on recomposition. It receives the caller's original oauthParams, not the local
    // copy.
    LaunchedEffect(Unit) {
        observeLoginState(
            nalViewModel,
            lifecycleOwner,
            isBiometricAvailable,
            showSignUpOptions,
            isRegister,
            isAddon,
            oauthParams as Map<String, String>,
            username,
            context,
            nalPref,
            password,
            isSsoEnable,
            isPasswordEnabled,
            isLink,
            isUsernameEnabled,
            showError,
            readOnlyUserName,
            isLoading,
            showInputUsername,
            showInputPassword
        )
    }

    Column(modifier = Modifier
        .padding(start = 20.dp, end = 20.dp)) {
        Card(
            modifier = Modifier.padding(8.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = Color.Black),
            elevation = CardDefaults.cardElevation(4.dp)
        ) {
            // A new LoginColumnContent is built on every recomposition from the current state
            // holders, and Content is then called with it as the receiver.
            with(LoginColumnContent(
                username,
                password,
                showError,
                readOnlyUserName,
                isToggleChecked,
                showInputUsername,
                isPasswordEnabled,
                isSignInEnabled,
                showInputPassword,
                context,
                isUsernameEnabled,
                isLoading,
                isBiometricAvailable,
                nalPref,
                textInputService,
                nalViewModel,
                nalBottomSheetClick,
                supportFragmentManger,
                trySetupText,
                showBiometricPromptPopup,
                isAddon,
                oauthParams as Map<String, String>,
                isSsoEnable
            )) { Content() }
        }

        // While the SIGN_UP config service is disabled, the text is still drawn but gets no click
        // modifier, so tapping it does nothing.
        if (isRegister.value) {
            Spacer(modifier = Modifier.height(32.dp))
            val isSignUpEnable = RunTimeVariables.getInstance().configServiceEnabled(ConfigService.SIGN_UP)
            // Reading username.value here subscribes this block to it, so each keystroke
            // recomposes and the click lambda captures the current trimmed name.
            val trimmedUsername = username.value.trim()
            // the component id reported to analytics is the class name of the column scope
            val componentId = javaClass.name
            Text(modifier =
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .then((if (isSignUpEnable) Modifier.clickable {
                        startSignUp(
                            trimmedUsername,
                            oauthParamsLive,
                            nalViewModel,
                            isAddon,
                            componentId,
                            "textViewSignUp",
                            initialDisplay
                        )
                    } else Modifier)),
                text = stringResource(R.string.sdk_nal_sign_up),
                color = TMOTheme.colors.brand.grayscale700,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold)
        }

        // NotMeAction is built with the state holders at click time, and the function it returns
        // is invoked at once by the trailing call.
        if (isLink.value.showLink) {
            Spacer(modifier = Modifier.height(32.dp))
            Text(modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable {
                    NotMeAction(
                        nalViewModel,
                        userInfo,
                        isAddon,
                        username,
                        isPasswordEnabled,
                        isSignInEnabled,
                        isLoading,
                        showError,
                        isUsernameEnabled
                    )()
                },
                text = isLink.value.linkText,
                color = TMOTheme.colors.brand.grayscale700,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold)
        }

        // Both options pass the untrimmed username.value, read at click time, and startSignUp
        // trims it. They differ only in the view id, which chooses the email or the default
        // sign-up path, and they report the context class name as the component id.
        if (showSignUpOptions.value) {
            Spacer(modifier = Modifier.height(32.dp))

            Text(
                modifier =
                Modifier.Companion
                    .padding(horizontal = 9.dp)
                ,
                text = stringResource(R.string.sdk_nal_not_registered_yet),
                style = TMOTheme.types.headlineXsExtraStrong
            )

            Spacer(modifier = Modifier.Companion.height(16.dp))
            ClickableText(
                modifier =
                Modifier
                    .padding(horizontal = 9.dp)
                ,
                text = stringResource(R.string.sdk_nal_sign_up_default),
                onClick = {
                    startSignUp(
                        username.value,
                        oauthParamsLive,
                        nalViewModel,
                        isAddon,
                        context.javaClass.name,
                        "textViewSignUp",
                        initialDisplay
                    )
                },
            )

            Spacer(modifier = Modifier.Companion.height(16.dp))
            ClickableText(
                modifier =
                Modifier
                    .padding(horizontal = 9.dp)
                ,
                text = stringResource(R.string.sdk_nal_sign_up_email),
                onClick = {
                    startSignUp(
                        username.value,
                        oauthParamsLive,
                        nalViewModel,
                        isAddon,
                        context.javaClass.name,
                        "textViewEmailSignUp",
                        initialDisplay
                    )
                },
            )
        }
    }

    // The Settings button, the Later button and a dismiss all clear the flag. Only Settings also
    // launches enrollment, whose result comes back to enrollBiometricRequestLauncher.
    if (showBiometricPromptPopup.value) {
        TMODialog(
            title = stringResource(R.string.sdk_nal_settings_fingerprint_unlock),
            primaryAction = TMODialogAction(
                text = stringResource(R.string.action_settings),
                onClick = {
                    openBiometricEnrollSettings(enrollBiometricRequestLauncher)
                    showBiometricPromptPopup.value = false
                }
            ),
            onDismissRequest = { showBiometricPromptPopup.value = false },
            subtitle = stringResource(R.string.sdk_nal_fingerprint_setup_first),
            secondaryAction = TMODialogAction(
                text = stringResource(R.string.action_later),
                onClick =  { showBiometricPromptPopup.value = false }
            ),
        )
        // Keyed on Unit inside the popup block, so the alert event is sent once each time the
        // popup is displayed, not on every recomposition.
        LaunchedEffect(Unit) {
            TmoAnalytics.alertView("Setup Fingerprint on your device first")
                .alertMessage(context.getString(R.string.sdk_nal_fingerprint_setup_first))
                .setPageId("NAL").build()
        }
    }
}

/**
 * Stateless field: the caller owns the text and must write the new value back in onValueChange, or
 * typing has no visible effect.
 */
@Composable
fun InputUsername(
    username: String, enable: Boolean = true, onValueChange: (String) -> Unit
) {
    TMOTextField(
        label = stringResource(R.string.sdk_nal_userid),
        value = username,
        onValueChange = onValueChange,
        enabled = enable
    )
}

@Composable
fun InputPassword(password: String, onPasswordChange: (String) -> Unit) {
    TMOPasswordField(
        label = stringResource(R.string.sdk_nal_password),
        value = password,
        onValueChange = onPasswordChange
    )
}

@Composable
fun SignInButton(enable:Boolean, onClick: () -> Unit) {
    TMOPrimaryButton(
        text = stringResource(R.string.sdk_nal_sign_in),
        onClick = onClick,
        enable = enable,
        modifier = Modifier.Companion.fillMaxWidth().height(48.dp)
    )
}

/**
 * enabled defaults to false, so the toggle stays inert unless the caller passes true.
 */
@Composable
fun ToggleButton(text: String, checked: Boolean = false, enabled:Boolean = false, onCheckedChange: (Boolean) -> Unit) {
    TMOToggle(
        text = text,
        checked = checked,
        enabled = enabled,
        onCheckedChange = onCheckedChange
    )
}

/**
 * Emits nothing, not even the spacer, while showError is false, so showing an error pushes the
 * content below it down by the row plus 14dp.
 */
@Composable
fun ErrorPopup(errorMessage: String, showError: Boolean) {
    if (showError) {
        Row(
            modifier = Modifier
                .padding(start = TMOTheme.spacing.size8, top = 0.dp, end = 0.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // drawCircle with no radius uses half the smaller side of the text's bounds, which
            // gives a red dot centred behind the "!".
            Text(
                "!",
                modifier = Modifier.drawBehind { drawCircle(color = Color.Red) },
                color = Color.White,
                fontSize = 12.sp
            )
            Text("  $errorMessage", color = Color.Red, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(14.dp))
    }
}

/**
 * Thin wrapper over TMOLink that defaults to the monochrome colour scheme and to a no-op click.
 */
@Composable
fun ClickableText(
    text: String = "Text",
    modifier: Modifier = Modifier,
    linkColorScheme: TMOLinkColorScheme = TMOLinkColorScheme.MONOCHROME,
    onClick: () -> Unit = {},
) {
    TMOLink(
        modifier = modifier,
        text = text,
        onClick = onClick,
        linkColorScheme = linkColorScheme,
    )
}

/**
 * On API 30 (R) and above it opens the biometric enrollment screen restricted to strong
 * biometrics; on older releases it opens the general Settings screen, since that enroll action is
 * not available there.
 */
fun openBiometricEnrollSettings(enrollBiometricRequestLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    val intent: Intent
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        intent= Intent(Settings.ACTION_BIOMETRIC_ENROLL)
        intent.putExtra(
            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )

    } else {
        intent= Intent(Settings.ACTION_SETTINGS)
    }
    enrollBiometricRequestLauncher.launch(intent)
}

/**
 * Worked example: with view "textViewSignUp" and initialDisplay "", display is removed and the
 * event name is "CreateTMOID". With initialDisplay "page", display becomes "page". With view
 * "textViewEmailSignUp", display becomes "sdk N" and the name is "CreateTMOIDWithEmail".
 * biometricLogin then receives the changed map, and the login-attempt label depends on isAuthCode.
 */
fun startSignUp(
    username: String,
    mutableOauthParams: MutableMap<String?, String?>,
    nalViewModel: SilentLoginViewModel,
    isSsoEnable: Boolean,
    componentId: String,
    view: String,
    initialDisplay: String
) {
    // The predicate strips every leading and trailing char with code 32 or below, so "\t bob \n"
    // becomes "bob". Non-ASCII whitespace, which plain trim() would remove, is kept.
    val userName = username.trim { it <= ' ' }
    // The map is changed in place, so login_hint and display stay in it after the call.
    mutableOauthParams["login_hint"] = userName

    var signUpUrl: String
    if (view == "textViewEmailSignUp") {
        mutableOauthParams["display"] = "sdk N"
        signUpUrl = "CreateTMOIDWithEmail"
    } else {
        if (initialDisplay != "") {
            mutableOauthParams["display"] = initialDisplay
        } else {
            mutableOauthParams.remove("display")
        }
        signUpUrl = "CreateTMOID"
    }
    nalViewModel.biometricLogin(userName, mutableOauthParams, isSsoEnable)

    TmoAnalytics.buttonClickEvent(signUpUrl, "page", "NAL")
        .componentId(componentId).urlDestination("url")
        .pageDestination("SignUpScreen").build()
    if (RunTimeVariables.getInstance().isAuthCode) {
        TmoAnalytics.userLoginAttempt("Login", "Auth Code Sign Up").build()
    } else {
        TmoAnalytics.userLoginAttempt("Login", "Access Token Sign Up").build()
    }
}

fun showAlert(message: String, context: Context, onOk: () -> Unit) {
    showDialog(message, context, onOk)
}

/**
 * The OK button runs onOk before it closes the dialog. The dialog is left cancelable, so Back or a
 * tap outside closes it without running onOk.
 */
fun showDialog(message: String, context: Context, onOk: () -> Unit) {
    val alertDialogBuilder = AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(R.string.btn_ok,
            { dialog, which ->
                onUsernameChangeConfirmed(onOk, dialog, which)
            }
        )
        .create()
    alertDialogBuilder.show()
}

/**
 * which is ignored. The callback runs first, so if it throws, the dialog is not dismissed.
 */
fun onUsernameChangeConfirmed(onUsernameChange : () -> Unit,dialog: DialogInterface, which: Int) {
    onUsernameChange()
    dialog.dismiss()
    dialog.cancel()
}

/**
 * Returns 0L only when the time is unavailable, and that failure is logged. Any other exception
 * reaches the caller, so callers must read 0 as no time known.
 */
fun getNetworkTime(): Long {
    return try {
        NetworkTime.getInstance().getSystemOrCachedTime()
    } catch (timeNotAvailableException: CustomException.TimeNotAvailableException) {
        AsdkLog.e("NetworkTime error" + timeNotAvailableException.message)
        0L
    }
}

/**
 * Worked example: with FALLBACK_LOGIN enabled, the message is error500_message. With it disabled
 * and fallBackLoginMessage null or empty, it is also error500_message. Otherwise the configured
 * text is shown. The dialog cannot be cancelled, so only OK closes it.
 */
fun showFallbackLoginDialog(
    isSsoEnable: Boolean,
    context: Context,
    nalPref: RasPrefs,
    nalViewModel: SilentLoginViewModel,
    username: String,
    password: String,
    oauthParams: MutableMap<String?, String?>
) {
    val fallbackLoginMessage =
        if (RunTimeVariables.getInstance().configServiceEnabled(ConfigService.FALLBACK_LOGIN)) {
            context.getString(R.string.error500_message)
        } else if (TextUtils.isEmpty(RunTimeVariables.getInstance().fallBackLoginMessage)) {
            context.getString(R.string.error500_message)
        } else {
            RunTimeVariables.getInstance().fallBackLoginMessage
        }
    val alertDialogBuilder = AlertDialog.Builder(context)
        .setMessage(fallbackLoginMessage)
        .setCancelable(false)
        .setPositiveButton(R.string.btn_ok,
            { dialog, which ->
                onFallbackLoginConfirmed(nalPref, nalViewModel, isSsoEnable, username, password, oauthParams,dialog, which)
            }
        )
        .create()
    alertDialogBuilder.show()
}

/**
 * The dialog is closed before any other work. If FALLBACK_LOGIN was disabled after the dialog
 * opened, pressing OK only closes it and no login is started.
 */
fun onFallbackLoginConfirmed(
    nalPref: RasPrefs,
    nalViewModel: SilentLoginViewModel,
    isSsoEnable: Boolean,
    username: String,
    password: String,
    oauthParams: MutableMap<String?, String?>,
    dialog: DialogInterface,
    which: Int
) {
    dialog.dismiss()
    dialog.cancel()
    if (RunTimeVariables.getInstance().configServiceEnabled(ConfigService.FALLBACK_LOGIN)) {
        try {
            // The flag is written before loginWithCredentials runs, and a failed write is only
            // logged, so the login still proceeds.
            nalPref.writeBoolean("isFallbackLogin", true)
        } catch (e: Exception) {
            AsdkLog.e(e)
        }
        // The username and password were captured when the dialog was built, so edits made after
        // it opened are not used. The login goes on in the fallback (web) login.
        nalViewModel.loginWithCredentials(
            username.trim { it <= ' ' },
            password.trim { it <= ' ' },
            isSsoEnable,
            oauthParams
        )
    }
}

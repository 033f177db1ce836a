package app.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valsaro.actions.ResponseCallbackListener
import com.valsaro.commonssdk.utils.RSAEncryption
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.exception.system.SystemException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.forgotpassword.ForgotPasswordResponseCallbackListener
import com.velledex.cacheengine.R
import androidx.lifecycle.SavedStateHandle
import com.valsaro.actions.ActionsAgent
import com.valsaro.actions.domain.model.ActionsResult
import com.valsaro.commonssdk.models.AccessTokenResponse
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.forgotpassword.ForgotPasswordAgent
import com.valsaro.profilesdk.changePassword.ui.UpdatePasswordResultCollector
import com.valsaro.profilesdk.model.ProfileResponse
import com.valsaro.ras.RasAgentImpl
import com.valsaro.ras.utils.RasPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * What the change password screen shows besides its fields: whether a request is running (the progress spinner).
 */
data class ChangePasswordUiState(val isLoading: Boolean = false)

/**
 * View model of the change password screen. The launch arguments (TOKEN, OAUTH_PARAMS, USER_UUID, ISAUTHCODE, put by
 * ChangePasswordLauncher) come through the saved state handle. Messages for the user go out on messageFlow (a string
 * resource id as text, a server message or an error code), the final ProfileResponse on responseLiveData.
 */
class ChangePasswordViewModel(
    private val rasPrefs: RasPrefs,
    private val datAgent: DatAgent,
    private val profileRepo: ProfileRepository,
    private val runTimeVariables: RunTimeVariables,
    forgotPwdAgent: ForgotPasswordAgent,
    val actionsAgent: ActionsAgent,
    private val exceptionHandler: ExceptionHandler,
    private val rasAgent: RasAgentImpl,
    private val handle: SavedStateHandle
) : ViewModel() {

    private val forgotPasswordAgent: ForgotPasswordAgent = forgotPwdAgent

    @Suppress("UNCHECKED_CAST")
    val oAuthParams: Map<String, String> =
        (handle.get<java.io.Serializable>("OAUTH_PARAMS") as? Map<String, String>) ?: emptyMap()

    val isAuthCode: Boolean = handle.get<Boolean>("ISAUTHCODE") ?: false

    /** Set by UpdatePasswordResultCollector from the last update-password answer. */
    lateinit var profileResponse: ProfileResponse

    /** True once the server answered that the IAM session is no longer valid. */
    var sessionInvalidated: Boolean = false

    /** Messages for a dialog: a string resource id as text, a server message or an error code. */
    val messageFlow = MutableSharedFlow<String>()
    val dialogs: SharedFlow<String> = messageFlow.asSharedFlow()

    /** The response that ends the screen; null until there is one. */
    val responseLiveData = MutableStateFlow<ProfileResponse?>(null)
    val profileResponses: StateFlow<ProfileResponse?> = responseLiveData.asStateFlow()

    private val serverActionFlow = MutableSharedFlow<String?>()
    val serverActions: SharedFlow<String?> = serverActionFlow.asSharedFlow()

    private val uiStateFlow = MutableStateFlow(ChangePasswordUiState())
    val uiState: StateFlow<ChangePasswordUiState> = uiStateFlow.asStateFlow()

    /**
     * Sends the encrypted passwords to the profile service; the answer is handled by UpdatePasswordResultCollector.
     */
    private suspend fun updatePassword(passwordData: PasswordData) {
        uiStateFlow.value = ChangePasswordUiState(isLoading = true)
        // The network call runs off the main thread; the result is handled back on the view model's scope.
        profileRepo.updatePassword(UpdatePasswordRequest(HashMap(oAuthParams), passwordData))
            .flowOn(Dispatchers.IO)
            .collect(UpdatePasswordResultCollector(this))
        uiStateFlow.value = ChangePasswordUiState(isLoading = false)
    }

    /** A failure the user can retry from this screen: the spinner stops and the message is shown. */
    private suspend fun handleException(exception: ASDKException?) {
        val error = exception ?: CustomException.UnknownCustomException()
        AsdkLog.e(error)
        uiStateFlow.value = ChangePasswordUiState(isLoading = false)
        messageFlow.emit(error.message ?: exceptionHandler.getErrorDetails(error))
    }

    /** A failure that ends the screen (no DAT for a page to open): the caller gets it as the response. */
    private fun handleErrorResponse(exception: ASDKException?) {
        val error = exception ?: exceptionHandler.getSystemException(
            ExceptionCode.DAT_FAILURE, ExceptionCode.DAT_FAILURE.errorDescription
        )
        AsdkLog.e(error)
        uiStateFlow.value = ChangePasswordUiState(isLoading = false)
        responseLiveData.value = ProfileResponse(errorMessage = error.message, errorObject = error)
    }

    /** The forgot-password page failed. */
    fun handleForgotPasswordError(errorCode: Int, message: String, failUrl: String) {
        AsdkLog.d("Forgot password failed: $errorCode $message $failUrl")
        viewModelScope.launch {
            handleException(exceptionHandler.getCustomException(ExceptionCode.UNKNOWN_OPERATION_FAILURE, message))
        }
    }

    /** The forgot-password or server action page ended with a token: open its next action, else the password is set. */
    fun handleAccessTokenResponse(response: AccessTokenResponse) {
        handleTokenResult(response.action)
    }

    fun handleAuthCodeResponse(response: AuthCodeResponse) {
        handleTokenResult(response.action)
    }

    private fun handleTokenResult(action: String?) {
        if (!action.isNullOrEmpty()) {
            viewModelScope.launch { serverActionFlow.emit(action) }
        } else {
            responseLiveData.value = ProfileResponse(isSuccess = true)
        }
    }

    /** Result of the actions screen: an exception is shown, a token ends the flow like a forgot-password result. */
    fun handleActionsResult(actionsResult: ActionsResult?) {
        if (actionsResult == null) return
        val exception = actionsResult.exception
        when {
            exception != null -> viewModelScope.launch { handleException(exception) }
            actionsResult.accessTokenResponse != null -> handleAccessTokenResponse(actionsResult.accessTokenResponse)
            actionsResult.authCodeResponse != null -> handleAuthCodeResponse(actionsResult.authCodeResponse)
        }
    }

    /** An error from a page opened by this screen. */
    fun handleError(exception: Exception) {
        viewModelScope.launch {
            handleException(
                exception as? ASDKException
                    ?: exceptionHandler.getSystemException(exception, exceptionHandler.getErrorDetails(exception))
            )
        }
    }

    /**
     * Fetches a DAT token, then opens the forgot-password page for the current flow type; a token
     * failure goes to handleErrorResponse.
     */
    fun forgotPassword(
        context: Context,
        forgotPasswordResponseCallbackListener: ForgotPasswordResponseCallbackListener
    ) {
        viewModelScope.launch {
            val datTokenResult = datAgent.getDat()
            AsdkLog.d("DAT Token received")
            if (datTokenResult.isSuccess) {
                AsdkLog.i("Dat Response", "DAT token received")
                // login_hint is read as a nullable String, so a missing hint gives a null
                // userName.
                val userName = oAuthParams["login_hint"] as String?
                if (isAuthCode) {
                    forgotPasswordAgent.showForgotPasswordPageAuthCode(
                        context,
                        datTokenResult.datToken,
                        userName,
                        oAuthParams,
                        forgotPasswordResponseCallbackListener
                    )
                } else {
                    forgotPasswordAgent.showForgotPasswordPageAccessToken(
                        context,
                        datTokenResult.datToken,
                        userName,
                        oAuthParams,
                        forgotPasswordResponseCallbackListener
                    )
                }

            } else {
                handleErrorResponse(datTokenResult.getAsdkException())
            }
        }
    }

    fun saveButtonClicked(oldPassword: String, newPassword: String, confirmPassword: String) {
        viewModelScope.launch {
            val datTokenResult = datAgent.getDat()
            if (datTokenResult.isSuccess) {
                // Both checks run only after a DAT token was obtained, so a failed token fetch
                // reports its error instead of these messages.
                if (oldPassword == newPassword) {
                    // The string resource id is emitted as text, and the observer of messageFlow
                    // resolves it.
                    messageFlow.emit(R.string.same_password.toString())
                    // Returning here skips encryption and updatePassword, so a matching old and
                    // new password never reaches the server.
                    return@launch
                } else if (newPassword != confirmPassword) {
                    messageFlow.emit(R.string.different_new_and_confirm_password.toString())
                    return@launch
                }
                try {
                    // The same public key from the DAT result encrypts both passwords, so the
                    // server can decrypt them with one key.
                    val publicKeyForEncoding = datTokenResult.strippedPublicKey
                    if (publicKeyForEncoding == null) {
                        handleException(
                            SystemException.NullPointer(
                                ExceptionCode.NULL_VALUE.errorCode,
                                "public key used for encoding password is null."
                            )
                        )
                        return@launch
                    }
                    val encodedPassword = RSAEncryption.encryptString(newPassword, publicKeyForEncoding!!)
                    val encodedOldPassword = RSAEncryption.encryptString(oldPassword, publicKeyForEncoding)

                    // PasswordData takes the new password first and the old password second.
                    updatePassword(PasswordData(encodedPassword, encodedOldPassword))

                } catch (e: Exception) {
                    // ASDK exceptions keep their own codes; any other exception is reported as
                    // UnknownCustomException.
                    if (e is ASDKException) {
                        handleException(e)
                    } else {
                        handleException(CustomException.UnknownCustomException())
                    }
                }
            } else {
                handleException(datTokenResult.getAsdkException())
            }
        }
    }

    /**
     * Opens the server action page named by action, using a fresh DAT token and the login_hint
     * from oAuthParams.
     */
    fun startServerActionFlow(
        context: Context,
        responseCallbackListener: ResponseCallbackListener,
        action: String
    ) {
        viewModelScope.launch {
            val datTokenResult = datAgent.getDat()
            AsdkLog.d("DAT Token received")
            if (datTokenResult.isSuccess) {
                AsdkLog.i("Dat Response", "DAT token received")
                val userName = oAuthParams["login_hint"] as String?
                actionsAgent.showServerActionPage(
                    context,
                    datTokenResult.datToken!!,
                    oAuthParams,
                    action,
                    userName,
                    responseCallbackListener
                )
            } else {
                handleErrorResponse(datTokenResult.getAsdkException())
            }
        }
    }
}

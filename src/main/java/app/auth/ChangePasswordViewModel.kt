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
import kotlinx.coroutines.launch

class ChangePasswordViewModel : ViewModel() {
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

package app.auth

import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler

/**
 * Checks an update-password answer and throws the failure it describes.
 */
object ResponseCheck {

    /**
     * A missing answer is a system failure; an answer with an error becomes a custom exception with code "400" whose
     * message is the server's error (e.g. invalid_iam_session).
     */
    @JvmStatic
    fun check(response: UpdatePasswordResponse?) {
        if (response == null) {
            throw ExceptionHandler.getInstance().getSystemException(
                ExceptionCode.NULL_VALUE, "update password response is empty"
            )
        }
        if (!response.error.isNullOrEmpty()) {
            throw CustomException.InvalidArgumentException("400", response.error)
        }
    }
}

package app.auth

import android.content.res.Resources
import androidx.appcompat.app.AlertDialog
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.profilesdk.changePassword.ui.ChangePasswordActivity
import com.valsaro.profilesdk.model.ProfileResponse
import com.valsaro.tmoidentity.R

/**
 * Shows each message of the change password view model in a dialog built by the screen's (non-cancellable) builder.
 * A message that is a string resource id as text is shown as that string, the no-network code as its description,
 * anything else as it is. After "password saved" the OK button ends the screen with a successful response.
 */
internal class ChangePasswordDialogCollector(
    private val activity: ChangePasswordActivity,
    private val builder: AlertDialog.Builder
) : kotlinx.coroutines.flow.FlowCollector<String> {

    override suspend fun emit(value: String) {
        activity.progressSpinner.dismiss()
        val passwordSaved = value == R.string.password_saved.toString()
        builder.setMessage(resolve(value))
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                if (passwordSaved) {
                    activity.viewModel.responseLiveData.value = ProfileResponse(isSuccess = true)
                }
            }
        if (!activity.isFinishing && !activity.isDestroyed) {
            builder.show()
        }
    }

    private fun resolve(message: String): String {
        if (message == ExceptionCode.NO_NETWORK.errorCode) {
            return ExceptionCode.NO_NETWORK.errorDescription
        }
        val id = message.toIntOrNull() ?: return message
        return try {
            activity.getString(id)
        } catch (e: Resources.NotFoundException) {
            message
        }
    }
}

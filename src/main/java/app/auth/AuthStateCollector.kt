package app.auth

import android.app.Activity
import android.content.Intent
import com.valsaro.actions.ui.ActionsActivity
import com.valsaro.actions.ui.confirmation.AuthConfirmationFragment
import com.valsaro.commonssdk.Result
import com.velledex.cacheengine.R
import common.DialogData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows the confirmation screen's state: the spinner while a request runs; a matched code ends the screen with
 * its ActionsResult (ACTIONS_INTENT_RESULT, read by ActionsActivityResultContract); a wrong code or a failure
 * shows the error.
 */
internal class AuthStateCollector(private val fragment: AuthConfirmationFragment) : FlowCollector<Result<*>?> {
    override suspend fun emit(value: Result<*>?) {
        if (value == null) return
        if (value is Result.Loading) {
            fragment.progressSpinner.show()
            return
        }
        fragment.progressSpinner.hide()
        when (value) {
            is Result.Success<*> -> (value.data as? ConfirmationStatus)?.let { status ->
                if (status.code) {
                    ActionsActivity.responseEmitter?.channel?.send(status.actionsResult)
                    fragment.requireActivity().run {
                        setResult(Activity.RESULT_OK, Intent().putExtra("ACTIONS_INTENT_RESULT", status.actionsResult))
                        finish()
                    }
                } else {
                    showError(status.actionsResult.exception?.message)
                }
            }
            is Result.ExceptionError -> showError(value.exception.message)
            else -> showError(null)
        }
    }

    private fun showError(message: String?) =
        fragment.showAlertDialog(DialogData(R.string.app_name, message, R.string.error_popup_message))
}

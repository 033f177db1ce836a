package app.auth

import com.valsaro.profilesdk.changePassword.ui.ChangePasswordActivity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows the change password screen's progress spinner while a request runs and hides it when it ends.
 */
internal class ChangePasswordUiStateCollector(private val activity: ChangePasswordActivity) :
    FlowCollector<ChangePasswordUiState> {
    override suspend fun emit(value: ChangePasswordUiState) {
        if (value.isLoading) {
            activity.progressSpinner.show()
        } else {
            activity.progressSpinner.dismiss()
        }
    }
}

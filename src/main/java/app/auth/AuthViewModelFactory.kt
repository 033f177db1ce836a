/*
 * Builds the change password view model for a ChangePasswordActivity. It wires the model to shared
 * singleton agents and preferences, and to the SavedStateHandle that the saved-state factory
 * supplies for each request.
 */
package app.auth

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.valsaro.actions.ActionsAgentImpl
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.datsdk.dat.DatAgent
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.forgotpassword.ForgotPasswordAgentImpl
import com.valsaro.profilesdk.changePassword.ui.ChangePasswordActivity
import com.valsaro.ras.RasAgentImpl
import com.valsaro.ras.utils.RasPrefs

internal class AuthViewModelFactory(
    activity: ChangePasswordActivity,
    defaultArgs: Bundle?
) : AbstractSavedStateViewModelFactory(activity, defaultArgs) {

    /**
     * One DatAgent is created per factory from the current run-time client id and environment.
     * Environment.valueOf throws if the stored environment name matches no constant.
     */
    private val datAgent: DatAgent =
        DatAgent(
            RunTimeVariables.getInstance().clientId,
            Environment.valueOf(RunTimeVariables.getInstance().environment)
        )
    /**
     * Creates the change password view model with its agents and the saved state handle
     */
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        savedStateHandle: SavedStateHandle
    ): T {
        // Every request returns a ChangePasswordViewModel whatever modelClass is, and the cast to
        // T is unchecked because of type erasure.
        @Suppress("UNCHECKED_CAST")
        return ChangePasswordViewModel(
            rasPrefs = RasPrefs.instance,
            datAgent = datAgent,
            profileRepo = ProfileRepository.getInstance(),
            runTimeVariables = RunTimeVariables.getInstance(),
            forgotPwdAgent = ForgotPasswordAgentImpl.getInstance(),
            actionsAgent = ActionsAgentImpl.getInstance(),
            exceptionHandler = ExceptionHandler.getInstance(),
            rasAgent = RasAgentImpl.getInstance(),
            handle = savedStateHandle
        ) as T
    }

}

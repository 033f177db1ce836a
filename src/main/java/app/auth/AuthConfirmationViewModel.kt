package app.auth

import androidx.lifecycle.ViewModel
import com.valsaro.actions.data.ActionsRepositoryImpl
import com.valsaro.actions.domain.model.ActionsInput
import com.valsaro.actions.domain.model.AuthSelectionItem
import com.valsaro.actions.domain.model.VerificationCodeRequest
import com.valsaro.actions.domain.model.VerificationCodeResponse
import com.valsaro.commonssdk.FlowUseCase
import com.valsaro.commonssdk.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State of the actions confirmation screen: the screen's input ([sessionStore]), the target the code went to,
 * and the last result of sending a code or confirming one ([stateFlow]).
 */
class AuthConfirmationViewModel(
    val sessionStore: ActionsInput,
    val selectedItem: AuthSelectionItem,
    repository: AuthRepository
) : ViewModel() {

    val stateFlow = MutableStateFlow<Result<*>?>(null)

    val sendCodeUseCase: FlowUseCase<VerificationCodeRequest, VerificationCodeResponse> =
        object : FlowUseCase<VerificationCodeRequest, VerificationCodeResponse>(Dispatchers.Main) {
            override fun execute(parameters: VerificationCodeRequest) =
                (repository as ActionsRepositoryImpl).sendVerificationCode(parameters)
        }

    val continueUseCase: FlowUseCase<ContinueRequest, ConfirmationStatus> =
        object : FlowUseCase<ContinueRequest, ConfirmationStatus>(Dispatchers.Main) {
            override fun execute(parameters: ContinueRequest) =
                (repository as ActionsRepositoryImpl).confirmVerificationCode(parameters)
        }
}

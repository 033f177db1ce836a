package app.auth

import com.valsaro.actions.domain.model.VerificationCodeResponse
import com.valsaro.commonssdk.Result
import kotlinx.coroutines.flow.FlowCollector

/** Hands each result of sending a new code to the screen's state. */
class SendCodeResultCollector(private val vm: AuthConfirmationViewModel) : FlowCollector<Result<VerificationCodeResponse>> {
    override suspend fun emit(value: Result<VerificationCodeResponse>) {
        vm.stateFlow.value = value
    }
}

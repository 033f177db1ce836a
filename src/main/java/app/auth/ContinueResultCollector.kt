package app.auth

import com.valsaro.commonssdk.Result
import kotlinx.coroutines.flow.FlowCollector

/** Hands each result of confirming a code to the screen's state. */
class ContinueResultCollector(private val vm: AuthConfirmationViewModel) : FlowCollector<Result<ConfirmationStatus>> {
    override suspend fun emit(value: Result<ConfirmationStatus>) {
        vm.stateFlow.value = value
    }
}

/*
 * Sends security question answers through the actions repository and returns the outcome as a Flow
 * of Results. One shared instance is built lazily on the main dispatcher.
 */
package app.auth

import com.valsaro.actions.data.ActionsRepositoryImpl
import com.valsaro.actions.domain.model.SecurityQuestionRequest
import com.valsaro.commonssdk.FlowUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/**
 * Usecase to send security question answers to server
 */
class SecurityQuestionUseCase(
    private val repository: ActionsRepository,
    mainDispatcher: CoroutineDispatcher
) :
    FlowUseCase(mainDispatcher) {

    companion object {

        @Volatile
        private var instance: SecurityQuestionUseCase? = null

        /**
         * Double-checked locking: the volatile field is read once without the lock and again
         * inside it, so concurrent first calls create only one instance.
         */
        fun getInstance(): SecurityQuestionUseCase =
            instance ?: synchronized(this) {
                instance ?: SecurityQuestionUseCase(
                    Actions.instance.getRepository(),
                    Dispatchers.Main
                ).also { instance = it }
            }

    }

    override fun execute(parameters: Any?): Flow<com.valsaro.commonssdk.Result<*>?> {

        // parameters must be a SecurityQuestionRequest and the repository an
        // ActionsRepositoryImpl; otherwise a cast throws ClassCastException.
        val securityQuestionRequest = parameters as SecurityQuestionRequest
        return (repository as ActionsRepositoryImpl).sendSecurityQuestion(
            securityQuestionRequest,
        )

    }
}

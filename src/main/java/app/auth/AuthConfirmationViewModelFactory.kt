package app.auth

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import com.valsaro.actions.domain.model.ActionsInput
import com.valsaro.actions.domain.model.AuthSelectionItem

/**
 * Makes the confirmation screen's view model from the screen's arguments (ActionsActivity's launch extras,
 * ACTIONS_INPUT): the code goes to the action's first line, else to its email.
 */
class AuthConfirmationViewModelFactory(owner: SavedStateRegistryOwner, args: Bundle) :
    AbstractSavedStateViewModelFactory(owner, args) {

    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        val input = handle.get<ActionsInput>("ACTIONS_INPUT")!!
        val action = input.actionsData.actions.firstOrNull()
        val item = action?.msisdns?.firstOrNull()?.let { AuthSelectionItem(it.msisdn, "msisdn") }
            ?: AuthSelectionItem(action?.email.orEmpty(), "email")
        @Suppress("UNCHECKED_CAST")
        return AuthConfirmationViewModel(input, item, DataStoreProvider().get()) as T
    }
}

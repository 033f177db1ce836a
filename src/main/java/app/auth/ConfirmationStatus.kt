package app.auth

import com.valsaro.actions.domain.model.ActionsResult

/**
 * The answer to a confirmation code: [code] tells whether it matched, [actionsResult] is what the screen hands
 * back to its caller (the auth code, or the exception).
 */
data class ConfirmationStatus(val code: Boolean, val actionsResult: ActionsResult)

package app.auth

/**
 * A six-digit code the user entered on the actions confirmation screen, with the flow's OAuth parameters and
 * whether the terms box was ticked.
 */
data class ConfirmationCodeRequest(
    val oauthParams: Map<String, String>,
    val code: String,
    val agreed: Boolean
)

/** The confirmation screen's name for the request its continue button sends. */
typealias ContinueRequest = ConfirmationCodeRequest

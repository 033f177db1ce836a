package app.auth

/**
 * What the sign-in screen shows under the form: whether the "not me" link is visible and its text.
 * NALActivity posts it through SilentLoginViewModel.userInfoState.
 */
data class LinkState @JvmOverloads constructor(
    val showLink: Boolean = false,
    val linkText: String = ""
)

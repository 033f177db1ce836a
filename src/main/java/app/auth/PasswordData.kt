package app.auth

/**
 * Password to set a new password
 */
data class PasswordData constructor(private val newPassword: String, private val oldTempPassword: String) {
    override fun toString(): String =
            "Password(newPassword=$newPassword, oldTempPassword=$oldTempPassword)"
}

package app.auth

/**
 * Body of the update-password call: the caller's OAuth parameters as headers (ProfileDataSourceImpl turns their keys
 * into camelCase), the encrypted passwords and the device's public key (set by ProfileDataSourceImpl before signing).
 */
data class UpdatePasswordRequest(
    var headers: Map<String, String>,
    val password: PasswordData,
    var securityData: SecurityData? = null
)

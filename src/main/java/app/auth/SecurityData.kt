package app.auth

/**
 * Security details for api calls.
 */
data class SecurityData(
        val clientPublicKey: String
) {
    override fun toString(): String = "Security(clientPublicKey=$clientPublicKey)"
}

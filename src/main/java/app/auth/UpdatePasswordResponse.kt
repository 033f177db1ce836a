package app.auth

/**
 * Answer of the update-password call (JSON). A refused change carries an OAuth-style error and its description.
 */
data class UpdatePasswordResponse(
    val status: String? = null,
    val error: String? = null,
    val errorDescription: String? = null
)

package app.auth

/**
 * Network side of the profile service.
 */
interface ProfileDataSource {

    /** Sends the update-password request with the DAT as authorization. */
    suspend fun updatePassword(updatePasswordRequest: UpdatePasswordRequest, datToken: String): UpdatePasswordResponse
}

package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.profilesdk.data.ProfileRepositoryImpl
import com.valsaro.profilesdk.model.ProfileResponse
import kotlinx.coroutines.flow.Flow

/**
 * Profile operations of the change password screen.
 */
interface ProfileRepository {

    /** Emits one result holding the ProfileResponse of the update (failures too, in errorObject). */
    fun updatePassword(updatePasswordRequest: UpdatePasswordRequest): Flow<Result<ProfileResponse>>

    companion object {
        /** The process-wide repository (see ProfileRepositoryImpl.getInstance). */
        fun getInstance(): ProfileRepository = ProfileRepositoryImpl.getInstance()
    }
}

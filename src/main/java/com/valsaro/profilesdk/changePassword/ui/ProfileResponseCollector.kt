/*
 * Ends the change password screen: a non-null response is sent to the stored emitter, then the
 * spinner is dismissed and the activity finished.
 */
package com.valsaro.profilesdk.changePassword.ui

import com.valsaro.profilesdk.model.ProfileResponse
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileResponseCollector(private val activity: ChangePasswordActivity) :
    FlowCollector<ProfileResponse?> {
    override suspend fun emit(value: ProfileResponse?) {
        emitProfileResponse(value)
    }

    private suspend fun emitProfileResponse(profileResponse: ProfileResponse?) {
        // Null is the response flow's starting value and means no result yet.
        if (profileResponse == null) {
            return
        }
        ChangePasswordActivity.responseEmitter.channel.send(profileResponse)
        activity.progressSpinner.dismiss()
        activity.finish()
    }
}

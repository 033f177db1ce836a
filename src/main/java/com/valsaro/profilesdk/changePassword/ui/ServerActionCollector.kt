/*
 * Opens the server action page for each non-null action emitted, with the activity as both context
 * and response listener.
 */
package com.valsaro.profilesdk.changePassword.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ServerActionCollector(private val activity: ChangePasswordActivity) :
    FlowCollector<String?> {
    override suspend fun emit(serverActionToOpen: String?) {
        if (serverActionToOpen != null) {
            activity.viewModel.startServerActionFlow(activity, activity, serverActionToOpen)
        }
    }
}

/*
 * Opens the update-password screen and relays each value it reports back to a caller's callback. A
 * channelFlow hands its producer scope to the launcher, and the flow is collected on the main
 * dispatcher.
 */
package com.valsaro.profilesdk

import android.content.Context
import operations.BioRequestCallback
import com.valsaro.profilesdk.changePassword.ui.ChangePasswordLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

object ProfileFlows {
    @JvmStatic
    fun launchUpdatePassword(
        context: Context,
        oAuthParams: Map<String, String>,
        token: String,
        isAuthCode: Boolean,
        emitter: BioRequestCallback
    ) {

        // With immediate dispatch the block starts at once when already on the main thread. No
        // reference to this scope is kept.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val updatePwdFlow =
                channelFlow {
                    ChangePasswordLauncher.startUpdatePasswordActivity(
                        context,
                        oAuthParams,
                        token,
                        isAuthCode,
                        this
                    )

                    // This keeps the channel open until it is closed or the collector is
                    // cancelled. Without it, the flow would end as soon as the launcher call
                    // returns.
                    awaitClose()
                }
            updatePwdFlow.collectLatest {
                emitter.onNext(it)
            }
        }
    }


}

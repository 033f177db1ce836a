/*
 * Opens ChangePasswordActivity with its launch arguments and hands it the producer that will
 * receive the ProfileResponse. The login hint comes from the not-me user id when RunTimeVariables
 * marks a not-me user, otherwise from the stored user id, or is empty if neither is set. It is
 * added to a copy of the OAuth parameters, so the caller's map stays unchanged. The bundle carries
 * TOKEN, OAUTH_PARAMS, USER_UUID and ISAUTHCODE for the screen's saved state handle.
 */
package com.valsaro.profilesdk.changePassword.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.profilesdk.model.ProfileResponse
import com.valsaro.ras.RasAgentImpl
import com.valsaro.ras.utils.RasPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal object ChangePasswordLauncher {

    fun startUpdatePasswordActivity(context: Context, oAuthParams: Map<*, *>, token: String, isAuthCode: Boolean,
                                    emitter: ProducerScope<ProfileResponse>) {
        // Set before the activity starts, so ProfileResponseCollector can send the final response
        // into this producer; each launch replaces the previous one.
        ChangePasswordActivity.responseEmitter = emitter
        val runTimeVariables = RunTimeVariables.getInstance()
        val userUUID =
            if (runTimeVariables.isNotMeUser) runTimeVariables.notMeUUID else RasAgentImpl.getInstance()
                .getCurrentUUID(context)
        val requestParams = HashMap<Any?, Any?>(oAuthParams)

        if (runTimeVariables.isNotMeUser) {
            requestParams["login_hint"] = runTimeVariables.notMeUserId ?: ""
        } else {
            requestParams["login_hint"] = RasPrefs.instance.readString(
                "com.valsaro.userId"
            ) ?: ""
        }
        val bundle = Bundle()
        bundle.putString("TOKEN", token)
        bundle.putSerializable("OAUTH_PARAMS", requestParams)
        bundle.putSerializable("USER_UUID", userUUID)
        bundle.putBoolean("ISAUTHCODE", isAuthCode)

        val intent = Intent(context, ChangePasswordActivity::class.java).putExtras(bundle)
        val activityContext = (context as? Activity)
        if (activityContext != null) {
            if (!activityContext.isFinishing && !activityContext.isDestroyed) {
                context.startActivity(intent)
            } else {
                // A finishing or destroyed activity cannot start another, so the application
                // context is used, which needs FLAG_ACTIVITY_NEW_TASK.
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    context.applicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } else {
            // Without an Activity context nothing is started; the call only logs.
            AsdkLog.d("Unable to get activity context")
        }
    }
}

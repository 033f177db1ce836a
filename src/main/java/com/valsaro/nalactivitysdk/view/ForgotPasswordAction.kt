/*
 * Handles a forgot-password tap. It logs analytics, checks the trimmed username and, when the
 * network is up, starts an Rx chain. The chain takes one device token and sends the reset request.
 * In the auth-code path the token response is mapped and filtered before the login mapper. In the
 * access-token path the token goes straight to its mapper. Both chains deliver on the main thread,
 * share one error consumer and are added to the view model's disposables.
 */
package com.valsaro.nalactivitysdk.view

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.reactivex.ObservableSource
import com.valsaro.commonssdk.ntp.NetworkUtils
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import auth.AccessTokenLoginMapper
import app.auth.DatResponseMapper3
import app.auth.AuthRefreshRunnable
import auth.AuthCodeLoginMapper
import auth.AuthCodeResponseConsumer
import app.auth.AuthRefreshTask
import auth.DatResultMapper
import app.auth.ForgotPasswordErrorConsumer
import app.auth.ForgotPasswordTokenConsumer
import app.auth.SilentLoginViewModel
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.remmodule.GenerateRemReport
import com.velledex.cacheengine.R

internal class ForgotPasswordAction(
    private val columnScope: ColumnScope,
    private val nalViewModel: SilentLoginViewModel,
    private val isAuthCode: Boolean,
    private val oauthParams:Map<String,String>,
    private val username: MutableState<String>
    ) :Function0<Unit>{
    override fun invoke() {
        // The click event's component id is the runtime class name of the column scope.
        val componentId = columnScope::class.java.name
        TmoAnalytics.buttonClickEvent("ForgotPassword", "page", "NAL")
            .componentId(componentId)
            .urlDestination("url")
            .pageDestination("ForgotPasswordScreen")
            .build()
        // The attempt label follows the global RunTimeVariables isAuthCode flag, not this action's
        // isAuthCode parameter.
        TmoAnalytics.userLoginAttempt(
            "Login",
            if (RunTimeVariables.getInstance().isAuthCode) "Auth Code Forgot Password" else "Access Token Forgot Password"
        ).build()
        val trimmedUsername = username.value.trim()
        // The error text is chosen before validation. An invalid username only posts it to
        // errorMessage and starts no request.
        val errorText = if (RunTimeVariables.getInstance().isRnRConfigTextHint)
            nalViewModel.appContext.getString(R.string.rnr_forgot_password_error_dialog_text)
        else
            nalViewModel.appContext.getString(R.string.forgot_password_error_dialog_text)
        if (!SilentLoginViewModel.isValidUsername(trimmedUsername)) {
            nalViewModel.errorMessage.postValue(errorText)
        } else if (NetworkUtils.isNetworkAvailable) {
            nalViewModel.setLoading(true)
            // Records the trimmed username as the login id under the key of the active flow before
            // any request is made.
            GenerateRemReport.getPrimaryAppParams(if (isAuthCode) "auth_code" else "access_token").setLOGINID(trimmedUsername)
            // Set to true before the chain starts; nothing in this method resets it.
            RunTimeVariables.getInstance().isFromForgotPassword = true
            // fetch the device token once, then request the reset on the main thread
            if (isAuthCode) {
                // take(1) uses only the first token emission, and DatResultMapper drops results it
                // rejects. The doFinally action runs on completion, error or disposal.
                nalViewModel.disposables!!.add(
                    (nalViewModel.nalControllerDat.getDatWithPriorityFlags().toObservable() as Observable<Any>).take(1L)
                        .flatMap { DatResponseMapper3().apply(it) as ObservableSource<Any> }
                        .filter(DatResultMapper())
                        .flatMap { AuthCodeLoginMapper(nalViewModel, trimmedUsername, oauthParams).apply(it) as ObservableSource<Any> }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(AuthRefreshRunnable(nalViewModel))
                        .subscribe(AuthCodeResponseConsumer(nalViewModel), ForgotPasswordErrorConsumer(nalViewModel))
                )
            } else {
                // There is no response-mapping or filter step here. Success goes to
                // ForgotPasswordTokenConsumer, and AuthRefreshTask is the finally action.
                nalViewModel.disposables!!.add(
                    (nalViewModel.nalControllerDat.getDatWithPriorityFlags().toObservable() as Observable<Any>).take(1L)
                        .flatMap { AccessTokenLoginMapper(nalViewModel, trimmedUsername, oauthParams).apply(it) as ObservableSource<Any> }
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(AuthRefreshTask(nalViewModel))
                        .subscribe(ForgotPasswordTokenConsumer(nalViewModel), ForgotPasswordErrorConsumer(nalViewModel))
                )
            }
        }
    }
}

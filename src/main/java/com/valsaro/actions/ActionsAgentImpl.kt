/*
 * A singleton agent that opens web-based action pages and passes their outcome back to callers.
 * The two show methods share one path: it registers the caller's listener, then starts
 * WebViewActivity with the token, actions, OAuth parameters and user id as extras. The agent is
 * itself a WebResponseErrorListener, so each success, error or exception it receives goes to every
 * held listener, after which the list is emptied. A separate path launches ActionsActivity with a
 * channelFlow's producer scope, and an observable wrapper forwards each flow value to an
 * AsdkOperation emitter.
 */
package com.valsaro.actions

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.auth.WebResponseErrorListener
import com.valsaro.actions.domain.model.ActionsData
import com.valsaro.actions.domain.model.ActionsInput
import com.valsaro.actions.domain.model.ActionsResult
import com.valsaro.actions.ui.ActionsActivity
import com.valsaro.actions.webview.WebViewActivity
import com.valsaro.commonssdk.utils.DeviceUtils
import com.valsaro.commonssdk.utils.Response
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import operations.AsdkOperation

@ExperimentalCoroutinesApi
@Keep
class ActionsAgentImpl private constructor() : ActionsAgent, WebResponseErrorListener {
    /**
     * Listeners waiting for the next web result. Several can build up between results, and all of
     * them are notified and dropped together.
     */
    private val callbackListeners = ArrayList<ResponseCallbackListener>()

    private fun showActionsPage(
        context: Context, datToken: String?,
        oauthParams: Map<String, String>, actions: String?, userId: String?, callbackListener: ResponseCallbackListener, isBioFlow: Boolean
    ) {
        AsdkLog.d("Hold actions callback listener")
        // The listener is registered before the activity starts, so a result that comes back from
        // the page will find it.
        callbackListeners.add(callbackListener)

        AsdkLog.d("Starts actions web view")
        // The parameters are copied into a HashMap, so any Map implementation is accepted.
        try {
            startWebActivity(datToken, actions, context, isBioFlow, HashMap(oauthParams), userId)
        } catch (e: Exception) {
            // If the start fails, for example with the NO_WEB_VIEW exception, the listener is
            // removed so a later, unrelated result does not reach it, and the caller still gets
            // the exception.
            callbackListeners.remove(callbackListener)
            throw e
        }

    }

    private fun startWebActivity(
        datToken: String?,
        actions: String?,
        context: Context,
        isBioFlow: Boolean,
        oAuthParams: HashMap<*, *>,
        userId: String?
    ) {
        // A page is only started when DeviceUtils reports a usable WebView. Otherwise a
        // NO_WEB_VIEW custom exception is thrown.
        when (DeviceUtils.isWebViewUsable(context)) {
            true -> {
                val intent = Intent(context, WebViewActivity::class.java)
                with(intent)
                {

                    putExtra("isBioFlow", isBioFlow)
                    putExtra("dat_token", datToken)
                    putExtra("actions", actions)
                    putExtra("oAuthParams", oAuthParams)
                    putExtra("user_id", userId)
                    // Android requires NEW_TASK when the start comes from a Context that is not an
                    // Activity, and the context here can be any Context.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }
                context.startActivity(intent)
            }
            else -> throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_WEB_VIEW, "webview not installed")
        }
    }

    /**
     * Each listener gets exactly one outcome per registration, because the list is cleared after
     * it is notified.
     */
    override fun onError(errorCode: Int, message: String, failUrl: String) {
        AsdkLog.d("Actions agent updated with error message: $message")
        for (listener in callbackListeners)
            listener.onError(errorCode, message, failUrl)
        callbackListeners.clear()
    }

    override fun onSuccess(response: Response) {
        AsdkLog.d("Actions agent updated with success: ${response.result}")
        for (listener in callbackListeners)
            listener.onSuccess(response)
        callbackListeners.clear()
    }

    override fun showServerActionPage(
        context: Context,
        datToken: String,
        oauthParams: Map<String, String>,
        actions: String,
        userId: String?, callbackListener: ResponseCallbackListener
    ) {
        // The regular and bio entry points differ only in the isBioFlow extra, false here and true
        // below.
        showActionsPage(context, datToken, oauthParams, actions, userId, callbackListener, false)
    }

    override fun showBioServerActionPage(
        context: Context,
        datToken: String, oauthParams: Map<String, String>, actions: String, userId: String?, callbackListener: ResponseCallbackListener
    ) {
        showActionsPage(context, datToken, oauthParams, actions, userId, callbackListener, true)
    }

override fun launchServerActionsScreenObservable(
    context: Context,
    oauthParams: Map<String, String>,
    actions: ActionsData,
    userId: String?
): AsdkOperation<*> {
    return AsdkOperation.create<ActionsResult> { emitter ->
           (context as AppCompatActivity).lifecycleScope.launch{
            launchServerActionsScreen(context, oauthParams, actions, userId).collectLatest{
                emitter.onNext(it)
            }
        }
    }
}

    override fun launchServerActionsScreen(
        context: Context,
        oauthParams: Map<String, String>,
        actions: ActionsData,
        userId: String?
    ): Flow<ActionsResult> {
        return channelFlow {
            // The channelFlow's ProducerScope is handed to ActionsActivity so that it can send
            // ActionsResult values into this flow.
            ActionsActivity.launchActionsActivity(
                context,
                ActionsInput(actions, HashMap(oauthParams), userId),
                this
            )
            // Keeps the flow open until the collector cancels it
            awaitClose()
        }
    }

    /**
     * This works like the other callbacks: the exception is logged, then passed to every waiting
     * listener, and the list is cleared.
     */
    override fun onError(ex: Exception) {
        AsdkLog.e(ex, "Actions agent updated with exception")
        for (listener in callbackListeners)
            listener.onError(ex)
        callbackListeners.clear()
    }

    @Keep
    companion object {
        private var actionsAgent: ActionsAgent? = null

        @Keep
        @JvmStatic
        fun getInstance(): ActionsAgent =
            actionsAgent ?: synchronized(this) {
                actionsAgent ?: ActionsAgentImpl().also { actionsAgent = it }
            }
    }
}

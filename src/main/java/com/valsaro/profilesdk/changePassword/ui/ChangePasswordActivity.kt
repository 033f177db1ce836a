/*
 * Runs the change-password screen. It inflates the layout, records a render session action and
 * launch analytics, and wires the checkbox, close, save and forgot-password controls to the
 * ChangePasswordViewModel. While the screen is at least started, four collectors consume the view
 * model's UI state, profile responses, server actions and dialogs. Results from the
 * forgot-password and actions callbacks go back to the view model. The companion's shared
 * responseEmitter carries profile responses to the caller: closing the screen sends a cancelled
 * response on it, and a final destroy closes its channel.
 */
package com.valsaro.profilesdk.changePassword.ui

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CompoundButton
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.auth.ActivityChangePasswordBinding
import app.auth.AuthViewModelFactory
import app.auth.ChangePasswordDialogCollector
import app.auth.ChangePasswordUiStateCollector
import app.auth.ChangePasswordViewModel
import app.auth.PasswordTextWatcher
import com.valsaro.actions.ResponseCallbackListener
import com.valsaro.actions.domain.model.ActionsResult
import com.valsaro.actions.ui.ActionsActivity
import com.valsaro.commonssdk.models.AccessTokenResponse
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.sessionaction.SessionAction
import com.valsaro.commonssdk.utils.AppLifeCycle
import com.valsaro.commonssdk.utils.ProgressSpinner
import com.valsaro.commonssdk.utils.Response
import com.valsaro.commonssdk.utils.disableScreenShot
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.forgotpassword.ForgotPasswordResponseCallbackListener
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.profilesdk.model.ProfileResponse
import com.valsaro.remmodule.GenerateRemReport
import com.valsaro.tmoidentity.R
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Screen host that acts as both the forgot-password and the actions callback listener. It keeps no
 * password state itself: every click, text change and callback is handed to the view model or a
 * collector.
 */
@ExperimentalCoroutinesApi
internal class ChangePasswordActivity :
    AppCompatActivity(),
    ForgotPasswordResponseCallbackListener,
    ResponseCallbackListener {
    internal lateinit var binding: ActivityChangePasswordBinding
    internal lateinit var progressSpinner: ProgressSpinner
    /**
     * Built lazily on first access through a factory that gets this activity and the launching
     * intent's extras, so the intent is read only once the activity exists.
     */
    internal val viewModel: ChangePasswordViewModel by viewModels {
        AuthViewModelFactory(this, intent.extras)
    }
    private val actionsResultLauncher =
        registerForActivityResult(ActionsActivity.ActionsActivityResultContract()) {
            onActionsResult(it)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableScreenShot()
        // Inflated with no parent and attachToRoot false, then bound. The binding's root becomes
        // the content view.
        val view = layoutInflater.inflate(R.layout.change_password_activity, null, false)
        binding = ActivityChangePasswordBinding.bind(view)
        setContentView(binding.root)

        // Logs the render step under the "update_profile" report key, the same key used by the
        // close action and getPrimaryAppParams below. The timestamp comes from network time or its
        // cached system value.
        SessionAction.Builder()
            .addExtraAction(Pair("actionName", "update_password_render"))
            .addTimestamp("actionStartTime", NetworkTime.getInstance().getSystemOrCachedTime())
            .build().apply {
                GenerateRemReport.addSessionAction(
                    applicationContext,
                    this,
                    "update_profile"
                )
            }
        AppLifeCycle().initializeAnalyticsSDK()

        TmoAnalytics.activityLaunch(ChangePasswordActivity::class.java.simpleName)
            .componentId(ChangePasswordActivity::class.java.name)
            .build()

        // One non-cancelable builder is shared with the dialog collector. Dialogs it shows
        // therefore cannot be dismissed by back or an outside tap.
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        progressSpinner = ProgressSpinner(this, true)
        initListeners()

        // repeatOnLifecycle cancels all four collectors when the screen stops and relaunches them
        // when it starts again. Each collect suspends for as long as its flow runs, so each needs
        // its own launch or the later flows would never be collected.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect(ChangePasswordUiStateCollector(this@ChangePasswordActivity))
                }
                launch {
                    viewModel.profileResponses.collect(ProfileResponseCollector(this@ChangePasswordActivity))
                }
                launch {
                    viewModel.serverActions.collect(ServerActionCollector(this@ChangePasswordActivity))
                }
                launch {
                    viewModel.dialogs.collect(ChangePasswordDialogCollector(this@ChangePasswordActivity, builder))
                }
            }
        }
    }

    private fun initListeners() {
        binding.showPasswordCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowPasswordToggled(
                buttonView,
                isChecked
            )
        }
        binding.closeButton.setOnClickListener {
            onCloseClicked(it)
        }
        // One watcher instance is shared by all three inputs, so a change in any of them triggers
        // the same handling.
        val passwordTextWatcher = PasswordTextWatcher(this@ChangePasswordActivity)
        binding.currentPasswordInput.addTextChangedListener(passwordTextWatcher)
        binding.newPasswordInput.addTextChangedListener(passwordTextWatcher)
        binding.confirmPasswordInput.addTextChangedListener(passwordTextWatcher)
        binding.saveButton.setOnClickListener { v -> onSaveClicked(v) }
        binding.forgotPasswordText.setOnClickListener { v -> onForgotPasswordClicked(v) }
    }

    override fun onDestroy() {
        super.onDestroy()
        TmoAnalytics.activityDestroy(ChangePasswordActivity::class.java.simpleName)
            .componentId(ChangePasswordActivity::class.java.name)
            .build()
        // Closing the channel ends the caller's flow of profile responses; it stays open across a
        // configuration change, since the recreated screen goes on sending on it.
        if (!isChangingConfigurations) responseEmitter.channel.close()
    }

    /**
     * Forgot-password failures with a code, message and fail URL are handed to the view model
     * unchanged.
     */
    override fun onError(errorCode: Int, message: String, failUrl: String) {
        viewModel.handleForgotPasswordError(errorCode, message, failUrl)
    }

    /**
     * Pairs with the page-view start in onResume, so each visible period of the page is bracketed
     * by a start and a stop event.
     */
    override fun onPause() {
        super.onPause()
        TmoAnalytics.pageViewStop("True Native", "ChangePassword")
            .componentId(ChangePasswordActivity::class.java.name)
            .build()
    }

    override fun onResume() {
        super.onResume()
        TmoAnalytics.pageViewStart("True Native", "ChangePassword")
            .componentId(ChangePasswordActivity::class.java.name)
            .build()
        TmoAnalytics.pageViewAdobe("True Native", "ChangePassword")
            .componentId(ChangePasswordActivity::class.java.name)
            .build()
    }

    /**
     * Dispatches on the runtime type of the result. Only access-token and auth-code results reach
     * the view model. Any other type, including a null result, is only logged.
     */
    override fun onSuccess(response: Response) {
        val result = response.result
        when (result) {
            is AccessTokenResponse -> viewModel.handleAccessTokenResponse(result)
            is AuthCodeResponse -> viewModel.handleAuthCodeResponse(result)
            else -> AsdkLog.d("Forgot password or Action response is null:")
        }
    }

    /**
     * A null result is passed through as-is, so the view model decides how to treat it.
     */
    private fun onActionsResult(actionsResult: ActionsResult?) {
        viewModel.handleActionsResult(actionsResult)
    }

    /**
     * Generic failures from the callbacks are forwarded without inspection.
     */
    override fun onError(exception: Exception) {
        viewModel.handleError(exception)
    }

    private fun onShowPasswordToggled(buttonView: CompoundButton?, isChecked: Boolean) {
        TmoAnalytics.switchClickEvent(
            "check_box",
            "ShowPassword",
            "page",
            isChecked,
            "ChangePassword"
        )
            .componentId(this::class.java.name)
            .build()
        // HideReturnsTransformationMethod shows the text in plain form, while
        // PasswordTransformationMethod masks it. All three fields switch together, so they never
        // show mixed states.
        if (isChecked) {
            binding.currentPasswordInput.transformationMethod =
                HideReturnsTransformationMethod.getInstance()
            binding.newPasswordInput.transformationMethod =
                HideReturnsTransformationMethod.getInstance()
            binding.confirmPasswordInput.transformationMethod =
                HideReturnsTransformationMethod.getInstance()
        } else {
            binding.currentPasswordInput.transformationMethod =
                PasswordTransformationMethod.getInstance()
            binding.newPasswordInput.transformationMethod =
                PasswordTransformationMethod.getInstance()
            binding.confirmPasswordInput.transformationMethod =
                PasswordTransformationMethod.getInstance()
        }
    }

    private fun onSaveClicked(view: View?) {
        // The spinner appears before the save request is passed to the view model, so it is
        // visible while the change is handled.
        progressSpinner.show()
        TmoAnalytics.buttonClickEvent(
            "Save",
            "page",
            "ChangePassword"
        ).componentId(ChangePasswordActivity::class.java.name)
            .build()
        // Each value is trimmed before it is sent. For example, " abc1 " becomes "abc1", so
        // leading and trailing spaces never reach validation.
        viewModel.saveButtonClicked(
            binding.currentPasswordInput.text.toString().trim(),
            binding.newPasswordInput.text.toString().trim(),
            binding.confirmPasswordInput.text.toString().trim()
        )
    }

    private fun onForgotPasswordClicked(view: View?) {
        TmoAnalytics.buttonClickEvent(
            "ForgotPassword",
            "page",
            "ChangePassword"
        ).componentId(this::class.java.name)
            .build()
        viewModel.forgotPassword(this@ChangePasswordActivity, this@ChangePasswordActivity)
    }

    /**
     * Logs the close, records a "close_ui" session action under "update_profile", reports
     * cancellation to the caller and finishes the screen.
     */
    private fun onCloseClicked(view: View?) {
        TmoAnalytics.iconClickEvent("Close", "page","ChangePassword")
            .iconId("Close")
            .action("close")
            .build()
        val sessionAction = SessionAction.Builder()
            .addExtraAction(Pair("actionName", "close_ui"))
            .addTimestamp("actionStartTime", NetworkTime.getInstance().getSystemOrCachedTime())
            .build()
        GenerateRemReport.addSessionAction(
            applicationContext,
            sessionAction,
            "update_profile"
        )

        val primaryAppParams = GenerateRemReport.getPrimaryAppParams("update_profile")
        // Only an empty or null failure reason is overwritten, so a reason recorded earlier in the
        // flow is kept.
        if (primaryAppParams.FAILUREREASON.isNullOrEmpty()) {
            //Set Failure reason if not set already
            primaryAppParams.FAILUREREASON = "User terminated app"
        }

        // Send the cancelled response if user force closes the prof ui
        lifecycleScope.launch {
            // send is a suspending call, so it runs in a coroutine rather than directly in the
            // click handler. finish() below does not wait for it.
            responseEmitter.channel.send(cancelledResponse)
        }
        // The spinner is dismissed before finishing, so it does not outlive the screen that showed
        // it.
        progressSpinner.dismiss()
        finish()
    }

    companion object {
        /**
         * A single shared response for a user close. Its message and exception both use the
         * USER_CLOSED_UI code and description, so the caller can tell a close apart from other
         * failures.
         */
        private val cancelledResponse = ProfileResponse(
            errorMessage = ExceptionCode.USER_CLOSED_UI.errorDescription,
            errorObject = CustomException.RequestCanceledException(
                ExceptionCode.USER_CLOSED_UI.errorCode, ExceptionCode.USER_CLOSED_UI.errorDescription
            )
        )
        /**
         * Shared across activity instances and must be assigned before the screen closes or is
         * destroyed. Otherwise onCloseClicked and onDestroy fail on first access. A screen
         * recreated after a configuration change keeps sending on the same channel.
         */
        internal lateinit var responseEmitter: ProducerScope<ProfileResponse>
    }

}

/*
 * Shows a confirmation screen for the view model's selected item and turns user input into
 * requests. The keyboard send action and the confirm button both hide the keyboard and call
 * submitCode, which builds a ContinueRequest from the session's oauthParams, the typed code and
 * the agreement checkbox, then collects the continue use case's results into
 * ContinueResultCollector. Tapping the body text asks sendCodeUseCase for a new code, and tapping
 * the title navigates up. View-model state flows into AuthStateCollector while the view is at
 * least STARTED.
 */
package com.valsaro.actions.ui.confirmation

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import app.auth.AuthConfirmationBinding
import app.auth.AuthConfirmationViewModel
import app.auth.AuthConfirmationViewModelFactory
import app.auth.AuthStateCollector
import app.auth.ContinueRequest
import app.auth.ContinueResultCollector
import app.auth.SendCodeResultCollector
import app.auth.SixDigitCodeWatcher
import com.valsaro.actions.domain.model.VerificationCodeRequest
import com.valsaro.actions.ui.ActionsFragment
import com.valsaro.commonssdk.utils.Utility
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

@ExperimentalCoroutinesApi
internal class AuthConfirmationFragment : ActionsFragment() {

    /**
     * Lazily created on first access, so the factory runs then; requireArguments throws if the
     * fragment was given no arguments.
     */
    private val vm by viewModels<AuthConfirmationViewModel> {
        AuthConfirmationViewModelFactory(this, requireArguments())
    }

    /**
     * Assigned in onCreateView; reading it before then throws.
     */
    lateinit var binding: AuthConfirmationBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = AuthConfirmationBinding.inflate(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.setItem(vm.selectedItem)

        binding.textInputSixDigitCode.addTextChangedListener(SixDigitCodeWatcher(this))
        binding.textInputSixDigitCode.setOnEditorActionListener { v, actionId, event -> onCodeEditorAction(v, actionId, event) }
        binding.confirmButton.setOnClickListener { onContinueClicked(it) }
        binding.bodyText.setOnClickListener { onSendNewCodeClicked(it) }
        binding.titleText.setOnClickListener { onBackClicked(it) }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarted on return,
            // so the collector only gets state while the screen is visible.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    vm.stateFlow.collect(AuthStateCollector(this@AuthConfirmationFragment))
                }
            }
        }
    }

    private fun onCodeEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var isHandled = false
        // Only the send action is consumed; any other action returns false and keeps its default
        // editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            isHandled = true
            Utility.hideKeyboard(this)
            submitCode()
        }
        return isHandled
    }

    private fun onContinueClicked(view: View) {
        Utility.hideKeyboard(this)
        submitCode()
    }

    private fun onSendNewCodeClicked(view: View) {
        // Launched in viewModelScope rather than the view's scope, so the request keeps running if
        // the view is destroyed and ends only when the ViewModel is cleared.
        vm.viewModelScope.launch {
            VerificationCodeRequest(vm.sessionStore.oauthParams, vm.selectedItem)
                .let { vm.sendCodeUseCase(it) }
                .collect(SendCodeResultCollector(vm))
        }
    }

    private fun onBackClicked(view: View) {
        findNavController().navigateUp()
    }

    private fun submitCode() {
        // The request reads the field's text here, before it is cleared below, so clearing does
        // not change what is submitted.
        ContinueRequest(
            vm.sessionStore.oauthParams,
            binding.textInputSixDigitCode.text.toString(),
            binding.agreeCheck.isChecked
        ).let {
            vm.viewModelScope.launch {
                vm.continueUseCase(it).collect(ContinueResultCollector(vm))
            }
        }
        // Clear the entered code once it has been submitted
        binding.textInputSixDigitCode.setText("")
    }
}

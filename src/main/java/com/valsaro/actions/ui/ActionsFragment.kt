/*
 * Base class for the actions flow screens, giving each one a progress spinner, a reusable alert
 * dialog builder and a lifecycle-aware coroutine helper. The spinner and builder are created in
 * onViewCreated, so subclasses must call super there before using either. The final onDestroyView
 * dismisses the spinner for every subclass.
 */
package com.valsaro.actions.ui

import common.DialogData

import android.app.AlertDialog
import android.os.Bundle
import android.view.View

import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.valsaro.commonssdk.utils.ProgressSpinner
import com.velledex.cacheengine.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal abstract class ActionsFragment : Fragment() {

    lateinit var progressSpinner: ProgressSpinner
    /**
     * One builder is reused: each showAlertDialog call overwrites its title, message and button,
     * then shows a new dialog.
     */
    lateinit var dialogBuilder: AlertDialog.Builder

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressSpinner = requireContext().let { ProgressSpinner(it, true) }
        dialogBuilder = AlertDialog.Builder(requireContext())
    }

    final override fun onDestroyView() {
        super.onDestroyView()
        progressSpinner.dismiss()
    }

    fun showAlertDialog(dialogData: DialogData) {
        dialogBuilder.setTitle(resources.getString(dialogData.titleRes))
        // A non-null message wins; messageRes is resolved only when message is null.
        val message: String = dialogData.message ?: getString(dialogData.messageRes)
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(R.string.ok_btn) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.show()
    }

    // Runs block whenever the view lifecycle is at least minActiveState, cancelling it when it drops below
    inline fun launchAndRepeatWithViewLifecycle(
        minActiveState: Lifecycle.State,
        crossinline block: suspend CoroutineScope.() -> Unit
    ) {
        // Launched in the view's lifecycle scope, so the outer coroutine is cancelled when the
        // view is destroyed, even while the fragment lives on.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(minActiveState) {
                block()
            }
        }
    }
}

package com.valsaro.pushhandlersdk.view

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.auth.BioAuthenticationViewModelFactory
import app.auth.ObserverAdapter
import app.auth.PushBioAuthenticationFragmentBinding
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl
import com.valsaro.pushhandlersdk.model.PendingNotificationsResult
import com.valsaro.pushhandlersdk.viewmodel.PushBioAuthenticationViewModel
import com.velledex.cacheengine.R

/**
 * Second step of a push approval, shown by PushBioConfirmationFragment with the user's answer in
 * its arguments ("is_push_valid", "push_status"). An approved request goes through the
 * authentication order of the push (PushBioAuthenticationViewModel.handleAuthOrder, with whether
 * the device is secured by a screen lock or biometrics); any other answer shows the failure state.
 * Closing the screen hands the outcome to the caller of handlePendingNotifications
 * (BioActivity.callback) and finishes the activity.
 */
class PushBioAuthenticationFragment : Fragment() {

    private lateinit var binding: PushBioAuthenticationFragmentBinding

    private val viewModel: PushBioAuthenticationViewModel by viewModels {
        val extras: Bundle? = requireActivity().intent.extras
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val oAuthParam = (extras?.getSerializable("oauthParam") as HashMap<String, Any?>?) ?: hashMapOf()
        BioAuthenticationViewModelFactory(
            requireActivity(),
            PushAuthControllerImpl(activity),
            oAuthParam,
            extras?.getString("PUSH_REQUESTER") ?: "",
            extras?.getBoolean("2fa_flow", false) ?: false
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.push_bio_authentication_fragment, container, false)
        binding = PushBioAuthenticationFragmentBinding.inflate(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.setViewModel(viewModel)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.executePendingBindings()

        val args = arguments
        val isPushValid = args?.getString("is_push_valid") ?: "failure"
        val order = args?.getStringArray("notification_authentication_order") ?: emptyArray()
        if (isPushValid == "approved") {
            viewModel.requestStatus = args?.getString("push_status")
            // the push's URL, whose requestId the status update reports on
            viewModel.authCodeValue = args?.getString("notification_url")
            viewModel.handleAuthOrder(order, isDeviceSecure())
        } else {
            viewModel.showFailureState(isPushValid)
        }

        viewModel.bioResponse.observe(viewLifecycleOwner, ObserverAdapter { response ->
            // The default response is the placeholder set before any answer.
            if (response != null && response.status != "default") {
                deliver(response.status)
            }
        })
        binding.closeImage.setOnClickListener { finishScreen() }
    }

    private fun isDeviceSecure(): Boolean {
        val keyguard = requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        return keyguard?.isDeviceSecure ?: false
    }

    private var delivered = false

    // The caller's operation gets one result: success for an approved push, else the status.
    private fun deliver(status: String?) {
        val callback = BioActivity.callback ?: return
        if (delivered || callback.isDisposed) {
            return
        }
        delivered = true
        if (status == "success") {
            callback.onNext(PendingNotificationsResult.Success("200", status))
        } else {
            callback.onNext(PendingNotificationsResult.Failure("401", status ?: "failure"))
        }
        callback.onComplete()
    }

    private fun finishScreen() {
        deliver(viewModel.bioResponse.value?.status?.takeIf { it != "default" } ?: "cancelled")
        activity?.finish()
    }
}

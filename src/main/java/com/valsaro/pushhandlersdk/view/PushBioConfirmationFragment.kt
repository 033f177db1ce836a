/*
 * Shows a screen that asks the user to approve or deny a push sign-in request, with a static map
 * marking where the request came from. Its inputs come from the host activity's intent extras. The
 * view model factory reads the requester name, oauth parameters and language, and onViewCreated
 * reads the location, notification fields and expiry options. Outcomes come from the two buttons
 * or from view-model state observed through resultState and status, and all of them end in
 * sendResult. sendResult writes the outcome into the extras bundle and replaces this screen with
 * PushBioAuthenticationFragment. onMapReady reads viewModel.pending, so a marker appears only if
 * the location was parsed by the time the map is ready.
 */
package com.valsaro.pushhandlersdk.view

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.auth.BioConfirmationViewModelFactory
import app.auth.ObserverAdapter
import app.auth.PushBioConfirmationBinding
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.ntp.NetworkTime
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.commonssdk.utils.AsdkLocale
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl
import com.valsaro.pushhandlersdk.model.Location
import com.valsaro.pushhandlersdk.model.PushRequestResponse
import com.valsaro.pushhandlersdk.viewmodel.PushBioConfirmationViewModel
import com.velledex.cacheengine.R
import json.JsonMapper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class PushBioConfirmationFragment : Fragment(), OnMapReadyCallback {

    companion object {
        // The argument index BioActivity reads before handing the fragment its (empty) bundle.
        const val ZERO = 0
    }

    /**
     * Null until onMapReady hands over the map.
     */
    var googleMap: GoogleMap? = null
    private var requesterName = ""
    /**
     * Set from extras in onViewCreated. When true, expiry comes from PUSH_EXPIRY_TIME instead of
     * server validation, and approval skips the local expiry check.
     */
    private var skipVerifyRequestorId = false
    private lateinit var pushBioConfirmationBinding: PushBioConfirmationBinding
    /**
     * The factory lambda runs when the view model is first created. It sets requesterName and
     * changes the global language and app resources, so it needs the fragment attached to an
     * activity and context.
     */
    private val viewModel: PushBioConfirmationViewModel by viewModels {
        var oAuthParam: HashMap<String, Any?> = hashMapOf()
        val bundle: Bundle? = requireActivity().intent.extras
        bundle?.run {
            // getString returns a nullable value, so a missing PUSH_REQUESTER becomes the text
            // "null" rather than an empty string.
            requesterName = getString("PUSH_REQUESTER").toString()
            (bundle.getSerializable("oauthParam") as HashMap<String, Any?>?)?.let { oAuthParam = it }

            if (oAuthParam.containsKey("language")) {
                // Any language value other than exactly "en" selects Spanish, including null or
                // "EN".
                val appLanguage = if ("en" == oAuthParam["language"]) AppLocale.ENGLISH else AppLocale.SPANISH
                RunTimeVariables.getInstance().language = appLanguage.id
            }

            // This runs even when oauthParam has no language key, so the language already stored
            // in RunTimeVariables is applied.
            val appLocale = AsdkLocale()
            appLocale.updateAppResources(
                requireContext(),
                AppLocale.getLanguage(RunTimeVariables.getInstance().language)
            )
        }

        // If the intent has no extras, the factory gets an empty oAuthParam and an empty
        // requesterName.
        val factory: BioConfirmationViewModelFactory =
            BioConfirmationViewModelFactory(
                requireContext(),
                PushAuthControllerImpl(activity),
                oAuthParam, requesterName
            )
        factory
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View =
            inflater.inflate(R.layout.fragment_push_bio_confirmation, container, false)
        // The binding must exist before onViewCreated, which reads and configures it.
        pushBioConfirmationBinding = PushBioConfirmationBinding.bind(v)
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // Registers this fragment for the asynchronous onMapReady callback.
        mapFragment?.getMapAsync(this)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Request data is read from the activity's intent, not from this fragment's arguments.
        val bundle = requireActivity().intent.extras

        bundle?.let {
            val notificationUrl: String? = bundle.getString("notification_url")
            val order = bundle.getStringArray("notification_authentication_order")
            if (bundle.containsKey("location")) {
                val locationString = bundle.getString("location")
                locationString?.let { locationStr ->
                    viewModel.run {
                        // If the location JSON fails to parse, the error is only logged and
                        // pending stays unset, so the map shows no marker.
                        try {
                            pending.value =
                                JsonMapper().fromJson(locationStr, Location::class.java) as Location
                        } catch (e: Exception) {
                            AsdkLog.e(e)
                        }
                    }
                }

            }

            pushBioConfirmationBinding.viewModel = viewModel
            pushBioConfirmationBinding.lifecycleOwner = this
            // Forces the layout to bind now, after pending may have been set, rather than on the
            // next frame.
            pushBioConfirmationBinding.executePendingBindings()

            // The destination is the first entry of the authentication order, or an empty string
            // when the order is absent.
            TmoAnalytics.notificationClickEvent(it.getString("notification_title") ?: "")
                .notificationBody(it.getString("notification_body") ?:"")
                .notificationDestination(order?.get(0) ?: "")
                .build()

            skipVerifyRequestorId = it.getBoolean("skipVerifyRequestorId", false)
            if(skipVerifyRequestorId) {
                val displayExpiryString = it.getString("PUSH_EXPIRY_TIME", "")
                // If the expiry string is empty, responseHolder stays unset and no expiry is
                // scheduled.
                if(displayExpiryString?.isNotEmpty() == true) {
                    viewModel.responseHolder.value = PushRequestResponse().apply {
                        expiresIn = displayExpiryString
                    }
                    viewModel.scheduleExpiry()
                }
            } else viewModel.validatePushRequest(notificationUrl)
        }

        // Each (key, result) pair, whether set here by onYesItsMeClick or by the view model, is
        // forwarded to sendResult.
        viewModel.resultState.observe(viewLifecycleOwner, ObserverAdapter { (key, result) ->
            sendResult(key, result)
        })
        // Every status emission is treated as a cancellation, whatever its value.
        viewModel.status.observe(viewLifecycleOwner, ObserverAdapter {
            sendResult("cancelled", "failure")
        })

        pushBioConfirmationBinding.nopeNotMeButton.setOnClickListener {
            onNopeNotMeClick(it)
        }

        pushBioConfirmationBinding.yesItsMeButton.setOnClickListener {
            onYesItsMeClick(it)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap;
        // With scrolling and zooming disabled, the map acts as a fixed picture of the location.
        this.googleMap?.uiSettings?.isScrollGesturesEnabled = false
        this.googleMap?.uiSettings?.isZoomGesturesEnabled = false
        val currentLocation = viewModel.pending.value
        currentLocation?.let{
            val sydney = LatLng(currentLocation.latitude, currentLocation.longitude)

            // defaultMarker takes only a hue, so only hsv[0] of the parsed color is used.
            val hsv = FloatArray(3)
            Color.colorToHSV(Color.parseColor("#E20074"), hsv)
            this.googleMap?.addMarker(MarkerOptions().position(sydney).icon(BitmapDescriptorFactory.defaultMarker(hsv[0])))
            this.googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 10.5f))
        }
    }

    override fun onPause() {
        super.onPause()
        // This closes the page-view timing that onResume opens, keyed by the view model's confirm
        // sign-in key.
        TmoAnalytics.pageViewStop("True Native", viewModel.getConfirmSignInKey())
            .componentId(PushBioConfirmationFragment::class.java.name)
            .build()
    }

    override fun onResume() {
        super.onResume()

        TmoAnalytics.pageViewStart("True Native", viewModel.getConfirmSignInKey())
            .componentId(PushBioConfirmationFragment::class.java.name)
            .build()
        TmoAnalytics.pageViewAdobe("True Native", viewModel.getConfirmSignInKey())
            .componentId(PushBioConfirmationFragment::class.java.name)
            .build()
    }

    fun onNopeNotMeClick(view: View) {
        TmoAnalytics.cardClickEvent("page", viewModel.getConfirmSignInKey())
            .cardId("Nope_not_me")
            .cardRenderUuid("not_me_uuid")
            .variantId("Nope_not_me_v1")
            .build()
        // A denial goes straight to sendResult without passing through resultState.
        sendResult("denied", "cancelled")
    }

    fun onYesItsMeClick(view: View) {
        val response = viewModel.responseHolder.value
        TmoAnalytics.cardClickEvent("page", viewModel.getConfirmSignInKey())
            .componentId(PushBioConfirmationViewModel::class.java.name)
            .cardId("Yes_its_me")
            .cardRenderUuid("yes_its_me_uuid")
            .variantId("Yes_its_me_v1")
            .build()
        // On the skip path, approval always carries status "not_received" and no expiry is
        // checked.
        if(skipVerifyRequestorId) viewModel.resultState.value = Pair("approved", "not_received")
        else {
            // The current time comes from NetworkTime in GMT, so expiry does not depend on the
            // device clock alone.
            val sCal: Calendar? = Calendar.getInstance()
            sCal?.timeZone = TimeZone.getTimeZone("GMT")
            sCal?.timeInMillis = NetworkTime.getInstance().getSystemOrCachedTime()
            // Get the Date based on the Cached system time from NTP
            var sysDate: Date? = sCal?.time
            var isDeviceSystemTimeValid = false

            response!!.expiresIn?.let {
                // The pattern is in HTTP-date style and uses the US locale, so day and month names
                // must be in English.
                val dateFormat: DateFormat =
                    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                val expiryDate = dateFormat.parse(it)
                // A strictly later expiry is valid. For example, an expiry at 12:00:05 GMT with a
                // current time of 12:00:00 GMT approves, but an expiry equal to the current time
                // counts as expired.
                isDeviceSystemTimeValid = expiryDate.after(sysDate)
            } ?: run { isDeviceSystemTimeValid = true }

            // Approval carries the server's response status, and the resultState observer turns
            // either pair into a navigation step through sendResult.
            if (isDeviceSystemTimeValid) viewModel.resultState.value = Pair("approved", response.status)
            else viewModel.resultState.value = Pair("expired", "status")
        }
    }

    // Stores the outcome in the activity's extras and moves on to the authentication screen
    private fun sendResult(isPushValid: String, pushStatus: String) {
        val activity = requireActivity()
        // With no intent, or an activity that is finishing or destroyed, the result is dropped and
        // no navigation happens.
        activity.intent?.let { intent ->
            val active = !activity.isDestroyed && !activity.isFinishing
            if (active) {
                // The next fragment gets this bundle as its arguments, with is_push_valid and
                // push_status added on top of the original extras.
                val bundle: Bundle? = intent.extras
                bundle?.putString("is_push_valid", isPushValid)
                bundle?.putString("push_status", pushStatus)
                (activity as BioActivity).supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container_layout, PushBioAuthenticationFragment().apply { arguments = bundle })
                    .commit()
            }
        }
    }
}

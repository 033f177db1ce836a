/*
 * Shows a bottom sheet offering fingerprint login and reports the user's choice. Each button logs
 * an analytics click event, dismisses the sheet and then calls the matching callback method.
 * Cancelling the sheet calls onCancelClick instead.
 */
package com.valsaro.nalactivitysdk

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.auth.NalBottomSheetClick
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.velledex.cacheengine.R

/**
 * Takes its click callback through the constructor; the no-argument constructor lets the framework
 * recreate the fragment, in which case no callback is set.
 */
class NALFingerprintBottomSheet() : BottomSheetDialogFragment() {

    /**
     * Every use is a safe call, so a sheet recreated without a callback still logs and dismisses
     * but tells no one.
     */
    private var bottomSheetClick: NalBottomSheetClick? = null

    constructor(bottomSheetClick: NalBottomSheetClick) : this() {
        this.bottomSheetClick = bottomSheetClick
    }

    private fun onMaybeLaterClicked(view: View) {
        // The event is built first and the callback runs last, after dismiss() has been requested.
        TmoAnalytics.alertClickEvent("Tired of passwords?", "Maybe later", "page", "NAL").build()
        dismiss()
        bottomSheetClick?.onMaybeLaterButtonClick()

    }

    private fun onEnableFingerprintClicked(view: View) {
        TmoAnalytics.alertClickEvent("Tired of passwords?", "Enable Fingerprint", "page", "NAL").build()
        dismiss()
        bottomSheetClick?.onFingerprintButtonClick()


    }

    /**
     * Runs when the dialog is cancelled, for example by back press. The button handlers use
     * dismiss(), which is not a cancel, so they do not reach this.
     */
    override fun onCancel(dialog: DialogInterface) {
        bottomSheetClick?.onCancelClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.sdk_nal_bottom_sheet_dialog, container, false)
        // With !!, a layout that lacks these ids throws here rather than later.
        val maybeLaterButton = view.findViewById<Button>(R.id.buttonMaybeLater)!!;
        val enableFingerprintButton = view.findViewById<Button>(R.id.buttonEnableFingerprint)!!;

        maybeLaterButton.setOnClickListener { onMaybeLaterClicked (it) }
        enableFingerprintButton.setOnClickListener { onEnableFingerprintClicked (it) }

        return view;
    }

}

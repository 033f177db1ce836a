/*
 * Wraps a non-cancelable AlertDialog built from the progress_dialog layout and shows it at once,
 * unless loaderAlreadyShowing is true; in that case it is only created, with a transparent
 * background, until show is called. hide and show act only while the context is an Activity that
 * is neither finishing nor destroyed, while dismiss needs only an Activity that is not destroyed.
 */
package com.valsaro.commonssdk.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import com.velledex.cacheengine.R
import androidx.core.content.ContextCompat

@Keep
class ProgressSpinner(val context: Context, loaderAlreadyShowing: Boolean) {

    private val canUpdateUI: Boolean get() = context is Activity && !context.isFinishing && !context.isDestroyed

    var dialog: Dialog

    init {

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        builder.setView(R.layout.progress_dialog)

        dialog = builder.create()

        if (loaderAlreadyShowing) {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            // The dialog is shown before findViewById because an AlertDialog installs its content
            // view when first shown, so the lookup would return null earlier.
            dialog.show()
            val progressText: TextView = dialog.findViewById<TextView>(R.id.progress_text)!!
            // The width and height are given in pixels.
            dialog.window?.setLayout(800, 350)
            dialog.window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.dialogcorner))
            progressText.visibility = View.VISIBLE
        }

        dialog.setCancelable(false)
    }


    fun dismiss() {
        if (context is Activity && !context.isDestroyed) {
            dialog.hide()
            dialog.dismiss()
        }
    }

    fun hide() {
        if (canUpdateUI) {
            dialog.hide()
        }
    }

    fun show() {
        if (canUpdateUI) {
            dialog.show()
        }
    }

}

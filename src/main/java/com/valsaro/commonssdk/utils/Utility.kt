package com.valsaro.commonssdk.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

object Utility {

    /** Hides the soft keyboard from the fragment's view. */
    fun hideKeyboard(fragment: Fragment) {
        val view = fragment.view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}

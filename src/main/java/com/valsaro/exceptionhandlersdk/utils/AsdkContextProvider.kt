/*
 * Captures an application Context at startup through Android's ContentProvider lifecycle, which
 * runs onCreate for a registered provider before application code. It serves no data: insert,
 * query and getType return null, and update and delete return 0. The Context is kept in a static
 * companion property, which initializeContextIfNeeded can also fill. Reading it before either path
 * sets it throws UninitializedPropertyAccessException.
 */
package com.valsaro.exceptionhandlersdk.utils

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep

@Keep
class AsdkContextProvider: ContentProvider() {

    /**
     * This always stores the provider's own context, replacing any value set earlier, even one set
     * by initializeContextIfNeeded.
     */
    override fun onCreate(): Boolean {
        context?.let { currentContext ->
            Companion.context = currentContext
        }
        return false
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    @Keep
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        /**
         * The stored context, for Kotlin callers that ask for it by call rather than property.
         */
        @JvmName("requireContext")
        fun getContext(): Context = context

        @Keep
        @JvmStatic
        fun initializeContextIfNeeded(aContext: Context) {
            // Only the first value sticks here. It stores the application context, not the given
            // one, so an Activity passed in is not held.
            if (!::context.isInitialized) {
                context = aContext.applicationContext
            }
        }
    }

}

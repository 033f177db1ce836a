package common

import androidx.annotation.StringRes

/**
 * What an actions screen's alert dialog shows: a title, and a message given as text or, without
 * text, as a string resource.
 */
data class DialogData(
    @StringRes val titleRes: Int,
    val message: String?,
    @StringRes val messageRes: Int
)

package com.valsaro.actions.domain.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * The input object for launching Actions
 *
 * @param actionsData
 * @param oauthParams - OAuth parameters for the request
 * @param userId - Optional user identifier
 */
@Keep
@Parcelize
data class ActionsInput(
    val actionsData: ActionsData,
    val oauthParams: HashMap<String, String>,
    val userId: String? = null,
) : Parcelable

package com.valsaro.actions.domain.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A selectable authentication target.
 * @param value - The target value
 * @param type - Corresponding TYPE
 */
@Parcelize
data class AuthSelectionItem(val value: String, val type: String) : Parcelable

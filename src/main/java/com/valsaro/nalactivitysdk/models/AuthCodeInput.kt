/*
 * Carries the inputs for an auth-code login into the contract. Only nalView is parcelled, so
 * oAuthParams and environment return to their defaults after a parcel round trip.
 */
package com.valsaro.nalactivitysdk.models

import android.os.Parcel
import android.os.Parcelable
import com.valsaro.environmentsdk.Environment

class AuthCodeInput() : Parcelable {

    var oAuthParams: Map<String, String?>? = null
    /**
     * Defaults to PPD, whereas AccessTokenInput defaults to PROD.
     */
    var environment: Environment = Environment.PPD
    var nalView: NalView? = null

    constructor(parcel: Parcel) : this() {
        nalView = parcel.readParcelable(
            NalView::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(nalView, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthCodeInput> {
        override fun createFromParcel(parcel: Parcel): AuthCodeInput {
            return AuthCodeInput(parcel)
        }

        override fun newArray(size: Int): Array<AuthCodeInput?> {
            return arrayOfNulls(size)
        }
    }
}

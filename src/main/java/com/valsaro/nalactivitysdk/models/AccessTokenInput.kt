/*
 * Carries the inputs for an access-token login into the contract. Only tmoIdSecondFactorAuthType
 * and nalView go into a parcel, so after a parcel round trip oAuthParams, isForce2fa and
 * environment are back at their defaults.
 */
package com.valsaro.nalactivitysdk.models

import android.os.Parcel
import android.os.Parcelable
import com.valsaro.environmentsdk.Environment

class AccessTokenInput() : Parcelable {

    var oAuthParams: Map<String, String?>? = null
    var isForce2fa: Boolean = false
    var environment: Environment = Environment.PROD
    var tmoIdSecondFactorAuthType: String? = ""
    var nalView: NalView? = null

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one order without the
     * other mixes up the values.
     */
    constructor(parcel: Parcel) : this() {
        tmoIdSecondFactorAuthType = parcel.readString()
        nalView = parcel.readParcelable(
            NalView::class.java.classLoader
        )
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tmoIdSecondFactorAuthType)
        parcel.writeParcelable(nalView, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AccessTokenInput> {

        override fun createFromParcel(parcel: Parcel): AccessTokenInput {
            return AccessTokenInput(parcel)
        }

        override fun newArray(size: Int): Array<AccessTokenInput?> {
            return arrayOfNulls(size)
        }
    }
}

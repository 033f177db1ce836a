/*
 * Holds the result of an access-token login: a success flag, the response and an exception. All
 * three are written to a parcel in a fixed order and read back in that same order.
 */
package com.valsaro.nalactivitysdk.models

import android.os.Parcel
import android.os.Parcelable
import com.valsaro.commonssdk.models.AccessTokenResponse
import com.valsaro.exceptionhandlersdk.exception.ASDKException

class AccessTokenOutput() : Parcelable {

    /**
     * Starts as true, so a new output reports success until a caller sets otherwise.
     */
    var isSuccess: Boolean = true
    var accessTokenResponse: AccessTokenResponse? = null
    var exception: ASDKException? = null

    constructor(parcel: Parcel) : this() {
        // The flag is stored as one byte, 1 or 0. Any nonzero byte reads back as true.
        isSuccess = parcel.readByte().toInt() != 0
        accessTokenResponse = parcel.readParcelable(AccessTokenResponse::class.java.classLoader)
        // The safe cast gives null when nothing was written or the object is not an ASDKException.
        exception = parcel.readSerializable() as? ASDKException
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isSuccess) 1 else 0)
        parcel.writeParcelable(accessTokenResponse, flags)
        parcel.writeSerializable(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AccessTokenOutput> {
        override fun createFromParcel(parcel: Parcel): AccessTokenOutput {
            return AccessTokenOutput(parcel)
        }

        override fun newArray(size: Int): Array<AccessTokenOutput?> {
            return arrayOfNulls(size)
        }
    }
}

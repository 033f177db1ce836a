package com.valsaro.nalactivitysdk.models

import android.os.Parcel
import android.os.Parcelable
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.exceptionhandlersdk.exception.ASDKException

/**
 * Holds the result of an auth-code login: a success flag, the response and an exception. They are
 * written to a parcel and read back in one fixed order.
 */
class AuthCodeOutput() : Parcelable {

    /**
     * Starts as true, so a new output reports success until it is set otherwise.
     */
    var isSuccess: Boolean = true
    var authCodeResponse: AuthCodeResponse? = null
    var exception: ASDKException? = null

    constructor(parcel: Parcel) : this() {
        // The boolean travels as a single byte. Writing 1 reads back true, and so does any other
        // nonzero byte.
        isSuccess = parcel.readByte().toInt() != 0
        authCodeResponse = parcel.readParcelable(AuthCodeResponse::class.java.classLoader)
        // The safe cast yields null when the value is absent or of another type.
        exception = parcel.readSerializable() as? ASDKException
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isSuccess) 1 else 0)
        parcel.writeParcelable(authCodeResponse, flags)
        parcel.writeSerializable(exception)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthCodeOutput> {
        override fun createFromParcel(parcel: Parcel): AuthCodeOutput {
            return AuthCodeOutput(parcel)
        }

        override fun newArray(size: Int): Array<AuthCodeOutput?> {
            return arrayOfNulls(size)
        }
    }
}

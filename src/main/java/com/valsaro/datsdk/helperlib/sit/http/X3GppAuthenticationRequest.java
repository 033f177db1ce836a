/*
 * Describes one 3GPP authentication call under the fixed method name "3gppAuthentication" with a
 * caller-supplied id. Fields carry hyphenated Gson names such as "imsi-eap", and the parcel form
 * writes the parent's fields first, then device type, OS type and the three strings, in the order
 * the parcel constructor reads them back.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class X3GppAuthenticationRequest extends Request {
    public static final Parcelable.Creator<X3GppAuthenticationRequest> CREATOR =
            new X3GppAuthenticationRequestCreator();
    private static final String METHOD_NAME = "3gppAuthentication";
    @SerializedName("device-type")
    private int deviceType;
    @SerializedName("os-type")
    private int osType;
    @SerializedName("imsi-eap")
    private String imsiEap;
    @SerializedName("aka-token")
    private String akaToken;
    @SerializedName("aka-challenge-rsp")
    private String akaChallengeResponse;

    /**
     * Reads in the same order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    public X3GppAuthenticationRequest(Parcel input) {
        super(input);
        deviceType = input.readInt();
        osType = input.readInt();
        imsiEap = input.readString();
        akaToken = input.readString();
        akaChallengeResponse = input.readString();
    }

    public X3GppAuthenticationRequest(String id, int deviceType, int osType) {
        super(METHOD_NAME, id);
        this.deviceType = deviceType;
        this.osType = osType;
    }

    /**
     * Device and OS type default to 0 here and in the string constructors; any string not passed
     * stays null.
     */
    public X3GppAuthenticationRequest(String id) {
        super(METHOD_NAME, id);
        deviceType = 0;
        osType = 0;
    }

    public X3GppAuthenticationRequest(String id, String imsiEap, String akaToken) {
        super(METHOD_NAME, id);
        deviceType = 0;
        osType = 0;
        this.imsiEap = imsiEap;
        this.akaToken = akaToken;
    }

    /**
     * The fourth string fills akaChallengeResponse, which serializes as "aka-challenge-rsp".
     */
    public X3GppAuthenticationRequest(String id, String imsiEap, String akaToken, String akaChallengeResponse) {
        super(METHOD_NAME, id);
        deviceType = 0;
        osType = 0;
        this.imsiEap = imsiEap;
        this.akaToken = akaToken;
        this.akaChallengeResponse = akaChallengeResponse;
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        super.writeToParcel(output, flags);
        output.writeInt(deviceType);
        output.writeInt(osType);
        output.writeString(imsiEap);
        output.writeString(akaToken);
        output.writeString(akaChallengeResponse);
    }
}

/*
 * Adds a decoded 3GPP authentication response, taken from the first entry through nextResponse
 * whenever responses arrive by parcel or setResponses. Success and request matching are delegated
 * to that decoded object.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MultiResponseWith3GppAuth extends MultiResponse {
    public static final Parcelable.Creator<MultiResponseWith3GppAuth> CREATOR =
            new MultiResponseWith3GppAuthCreator();
    private X3GppAuthenticationResponse x3GppAuthenticationResponse;

    public X3GppAuthenticationResponse getX3GppAuthenticationResponse() {
        return x3GppAuthenticationResponse;
    }

    public MultiResponseWith3GppAuth() {
        super();
    }

    public MultiResponseWith3GppAuth(Parcel input) {
        super(input);
        // This consumes entry zero, so a later nextResponse call starts from the second entry.
        x3GppAuthenticationResponse = (X3GppAuthenticationResponse) nextResponse();
    }

    public boolean isSuccessful() {
        // Without a decoded response this returns false.
        return x3GppAuthenticationResponse != null && x3GppAuthenticationResponse.isSuccessful();
    }

    public boolean matchesRequest(MultiRequestWith3GppAuth request) {
        return x3GppAuthenticationResponse.matchesRequest(request.getX3GppAuthenticationRequest());
    }

    @Override
    public void setResponses(ArrayList<String> responses) {
        super.setResponses(responses);
        x3GppAuthenticationResponse = (X3GppAuthenticationResponse) nextResponse();
    }
}

package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiRequestWith3GppAuth extends MultiRequest {

    public static final Parcelable.Creator<MultiRequestWith3GppAuth> CREATOR = new MultiRequestWith3GppAuthCreator();

    /**
     * Restoring from a parcel leaves the 3GPP request field null.
     */
    public MultiRequestWith3GppAuth(Parcel parcel) {
        super(parcel);
    }

    private X3GppAuthenticationRequest x3GppAuthenticationRequest;

    public MultiRequestWith3GppAuth(String id) {
        super();
        // Keeps a reference so getX3GppAuthenticationRequest works; the list itself holds only the
        // JSON copy.
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String id, String imsiEap, String akaToken) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id, imsiEap, akaToken);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String id, String imsiEap, String akaToken, String assetId) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id, imsiEap, akaToken, assetId);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String id, String imsiEap, String akaToken, String assetId, int messageId) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id, imsiEap, akaToken, assetId);
        // The message id has to be set before addRequest, because the JSON is captured at that
        // point.
        x3GppAuthenticationRequest.setMessageId(messageId);
        addRequest(x3GppAuthenticationRequest);
    }

    public X3GppAuthenticationRequest getX3GppAuthenticationRequest() {
        X3GppAuthenticationRequest tmp = x3GppAuthenticationRequest;
        return tmp;
    }

}

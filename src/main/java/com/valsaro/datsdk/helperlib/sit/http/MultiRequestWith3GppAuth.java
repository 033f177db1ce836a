/*
 * Wraps a single 3GPP authentication request as the first entry of a multi-request, keeping the
 * request object for accessors. Each non-parcel constructor builds the request and then adds it,
 * fixing its JSON text at that moment; the parcel constructor rebuilds the object with Gson from
 * entry zero.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class MultiRequestWith3GppAuth extends MultiRequest {

    public static final Parcelable.Creator<MultiRequestWith3GppAuth> CREATOR = new MultiRequestWith3GppAuthCreator();

    /**
     * The 3GPP request is restored from the first JSON entry, where every other constructor puts it.
     */
    public MultiRequestWith3GppAuth(Parcel parcel) {
        super(parcel);
        x3GppAuthenticationRequest = new Gson().fromJson((String) requests.get(0), X3GppAuthenticationRequest.class);
    }

    /**
     * Object form of entry zero; changes made to it after addRequest do not alter the stored JSON
     * text.
     */
    private X3GppAuthenticationRequest x3GppAuthenticationRequest;

    public MultiRequestWith3GppAuth(String id) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String id, String imsiEap, String akaToken) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id, imsiEap, akaToken);
        addRequest(x3GppAuthenticationRequest);
    }

    /**
     * The fourth argument lands in the request's akaChallengeResponse field via the four-string
     * request constructor.
     */
    public MultiRequestWith3GppAuth(String id, String imsiEap, String akaToken, String assetId) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id, imsiEap, akaToken, assetId);
        addRequest(x3GppAuthenticationRequest);
    }

    public MultiRequestWith3GppAuth(String id, String imsiEap, String akaToken, String assetId, int messageId) {
        super();
        x3GppAuthenticationRequest = new X3GppAuthenticationRequest(id, imsiEap, akaToken, assetId);
        // Must run before addRequest, otherwise the message id would be missing from the stored
        // JSON.
        x3GppAuthenticationRequest.setMessageId(messageId);
        addRequest(x3GppAuthenticationRequest);
    }

    public X3GppAuthenticationRequest getX3GppAuthenticationRequest() {
        X3GppAuthenticationRequest tmp = x3GppAuthenticationRequest;
        return tmp;
    }

}

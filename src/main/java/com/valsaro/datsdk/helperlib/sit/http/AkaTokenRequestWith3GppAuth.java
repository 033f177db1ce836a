/*
 * Narrows the multi-request to one 3GPP AKA token request, adding constructors that leave the
 * fourth request field null and a message-id accessor.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;
import android.os.Parcelable;

import creators.AkaTokenRequestWith3GppAuthCreator;

public class AkaTokenRequestWith3GppAuth extends MultiRequestWith3GppAuth {

    public static final Parcelable.Creator<AkaTokenRequestWith3GppAuth> CREATOR = new AkaTokenRequestWith3GppAuthCreator();

    public AkaTokenRequestWith3GppAuth(Parcel parcel) {
        super(parcel);
    }

    public AkaTokenRequestWith3GppAuth(String id) {
        super(id);
    }

    public AkaTokenRequestWith3GppAuth(String id, String imsiEap, String akaToken) {
        super(id, imsiEap, akaToken, null);
    }

    /**
     * The message id is set on the embedded request before it is serialized into the list, so
     * getMessageId returns it.
     */
    public AkaTokenRequestWith3GppAuth(String id, String imsiEap, String akaToken, int messageId) {
        super(id, imsiEap, akaToken, null, messageId);
    }

    public int getMessageId() {
        int tmp = getX3GppAuthenticationRequest().getMessageId();
        return tmp;
    }


}

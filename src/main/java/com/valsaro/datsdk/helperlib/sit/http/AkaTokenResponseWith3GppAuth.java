/*
 * Reads AKA token details from the 3GPP response that the parent decodes from the first response
 * entry.
 */
package com.valsaro.datsdk.helperlib.sit.http;

import android.os.Parcel;

public class AkaTokenResponseWith3GppAuth extends MultiResponseWith3GppAuth {
    public String getAkaToken() {
        return getX3GppAuthenticationResponse().getAkaToken();
    }

    public boolean hasValidAkaToken() {
        return getX3GppAuthenticationResponse().hasValidAkaToken();
    }

    /**
     * A challenge to the device also counts as success, not only a valid token; both answers come
     * from the decoded 3GPP response.
     */
    @Override
    public boolean isSuccessful() {
        if (isUeChallengedForAka() || hasValidAkaToken()) return true;
        return false;
    }

    public boolean isUeChallengedForAka() {
        return getX3GppAuthenticationResponse().isUeChallengedForAka();
    }

    public AkaTokenResponseWith3GppAuth() {
        super();
    }


    public AkaTokenResponseWith3GppAuth(Parcel input) {
        super(input);
    }

}
